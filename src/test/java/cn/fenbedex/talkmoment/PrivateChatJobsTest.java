package cn.fenbedex.talkmoment;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import io.socket.client.IO;
import io.socket.client.Socket;
import server.StandInServer;
import unnamed.ChatView;
import unnamed.HttpClient;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The private chat with a group's host, opened from the home group's "私聊": texts go over the
 * room socket to the host (here a second socket.io client in the test, on the host's phone),
 * the host's answers arrive, the server keeps the history, and the chat's menu blocks the host
 * or deletes the history.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatJobsTest {
    private static final String PHONE = "13500135001";
    /** The home group's host, whom "私聊" on the home page writes to. */
    private static final int HOST = 100000;

    private WaMainActivity main;
    private View decor;
    private Socket host;
    private final List<JSONObject> hostReceived = new CopyOnWriteArrayList<>();
    private String room;

    @Before
    public void setUp() throws Exception {
        String base = AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        main.onBackPressed();
        AppLauncher.idleFor(500);
        // The account the user registers on this phone keeps the phone's uid.
        room = "private_" + HOST + "_" + UserManager.getInstance().getUserId();

        host = IO.socket(base);
        host.on("message", args -> hostReceived.add((JSONObject) args[0]));
        host.connect();
        AppLauncher.idleUntil(host::connected);
        host.emit("register", new JSONObject().put("uid", HOST));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
        if (main != null) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** The user logs in and taps the home group's "私聊". */
    private ChatView openChat() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.tapText(decor, "私聊");
        return AppLauncher.find(decor, ChatView.class);
    }

    private void send(ChatView chat, String text) throws Exception {
        AppLauncher.find(AppLauncher.find(chat, ChatBar.class), EditText.class).setText(text);
        AppLauncher.tapText(chat, "发送");
    }

    /** The host writes in the room from their phone. */
    private void hostSays(String text) throws Exception {
        host.emit("message", new JSONObject().put("uid", HOST).put("room", room)
                .put("content", new JSONObject().put("data", text).put("from", "userbot_" + HOST))
                .put("time", System.currentTimeMillis()));
        AppLauncher.idleFor(1000);
    }

    private JSONArray history() throws Exception {
        return AppLauncher.call("/arena/room/history/list/by/created_at", new JSONObject().put("room", room)
                .put("uid", UserManager.getInstance().getUserId()).put("limit", 10).toString())
                .getJSONObject("result").getJSONArray("history_list");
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
        assertTrue(AppLauncher.showsText(chat, "欢迎加入"));
        assertEquals(2, history().length());
    }

    @Test
    public void showsTheHistoryKeptOnTheServer() throws Exception {
        // The host wrote before the user logged in on this phone, so only the server has it.
        hostSays("上周的通知");
        ChatView chat = openChat();
        assertTrue(AppLauncher.showsText(chat, "上周的通知"));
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
        assertTrue(AppLauncher.showsText(chat, "在吗"));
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
