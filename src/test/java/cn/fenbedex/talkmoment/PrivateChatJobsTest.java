package cn.fenbedex.talkmoment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.list.WaTextCard;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.ChatView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The private chat with a group's host, opened from the home group's "私聊": texts go over the
 * room socket to the host (here a second socket.io client in the test, on the host's phone),
 * the host's answers arrive, the server keeps the history, and the chat's menu blocks the host
 * or deletes the history.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatJobsTest extends HostChatFixture {
    @Override
    String phone() {
        return "13500135001";
    }

    @Test
    public void sendsATextToTheHostAndGetsTheAnswer() throws Exception {
        ChatView chat = openChat();
        send(chat, "你好，圈主");
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        JSONObject got = hostReceived.get(0);
        assertEquals(room, got.getString("room"));
        assertEquals("你好，圈主", got.getJSONObject("content").getString("data"));
        assertTrue(AppLauncher.showsText(chat, "你好，圈主"));

        hostSays("欢迎加入");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(chat, "欢迎加入"));
        assertEquals(2, history().length());
    }

    @Test
    public void showsTheHistoryKeptOnTheServer() throws Exception {
        // The host wrote before the user logged in on this phone, so only the server has it.
        hostSays("上周的通知");
        ChatView chat = openChat();
        AppLauncher.idleUntil(() -> AppLauncher.showsText(chat, "上周的通知"));
    }

    /** The chat opened again while the closed one still slides away hears the room, not the old one. */
    @Test
    public void aChatReopenedAtOnceGetsTheHostsMessages() throws Exception {
        openChat();
        main.onBackPressed();
        AppLauncher.idleFor(100);
        AppLauncher.tapText(decor, "私聊");
        hostSays("人呢");
        AppLauncher.shown(AppLauncher.find(decor, ChatView.class), WaTextCard.class, "人呢");
    }

    @Test
    public void blockedHostNoLongerReachesTheUser() throws Exception {
        ChatView chat = openChat();
        AppLauncher.find(chat, TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleFor(500);
        AppLauncher.tapText(decor, "拉黑");
        assertEquals("拉黑成功", ShadowToast.getTextOfLatestToast());
        hostSays("还在吗");
        assertFalse(AppLauncher.showsText(chat, "还在吗"));

        AppLauncher.find(chat, TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleFor(500);
        AppLauncher.tapText(decor, "取消拉黑");
        assertEquals("取消拉黑成功", ShadowToast.getTextOfLatestToast());
        hostSays("在吗");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(chat, "在吗"));
    }

    @Test
    public void deletesTheStoredHistory() throws Exception {
        ChatView chat = openChat();
        send(chat, "第一句");
        assertFalse(stored().isEmpty());
        AppLauncher.find(chat, TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleFor(500);
        AppLauncher.tapText(decor, "删除聊天记录");
        AppLauncher.idleFor(1000);
        // The chat closes with its messages gone from the phone (the server still has them).
        assertNull(AppLauncher.find(decor, ChatView.class));
        assertTrue(stored().isEmpty());
    }

    /** The host's message, arriving with no chat open, rings the phone, or vibrates it while the ring is off. */
    @Test
    public void aNewMessageRingsOrVibrates() throws Exception {
        AppLauncher.logInOnline(main, phone());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        hostSays("在吗");
        AppLauncher.idleUntil(() -> SoundPlayer.getInstance().mediaPlayer.isPlaying());

        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        hostSays("看到回我");
        AppLauncher.idleUntil(() -> vibrator.getMilliseconds() == 100);
    }

    /** The room's messages stored on the phone. */
    private List<?> stored() throws Exception {
        List<List<?>> found = new CopyOnWriteArrayList<>();
        WaLabChatModel.queryHistory(room, System.currentTimeMillis() + 1, new ResultCallback2<List>() {
            @Override
            public void onResult(List rows) {
                found.add(rows == null ? new ArrayList<>() : rows);
            }
        });
        AppLauncher.idleUntil(() -> !found.isEmpty());
        return found.get(0);
    }
}
