/*
 * Exercises the private chat's input bar with the home group's host, building on HostChatFixture.
 * The fixture supplies openChat, send, upload, pickPicture, history, hostReceived, HOST, main and
 * decor. Tests press the bar's icon buttons, found by button() from the drawable resource each
 * ImageView was created from, then wait on hostReceived to see what reached the host's side.
 * Panels the bar never opens are built by hand and pushed through AppController. Nested private
 * view classes are loaded by their binary names. The recorder's file is written by the test,
 * because Robolectric's recorder writes nothing.
 */
package cn.fenbedex.talkmoment;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.bar.AudioBarView;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.bar.EmojiPanel;
import cn.fenbedex.talkmoment.chat.bar.WaGifPlugin;
import cn.fenbedex.talkmoment.chat.list.WaAudioCard;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaUploadImagesCard;
import cn.fenbedex.talkmoment.home.user.ugc.WaFaceView;
import unnamed.AppEnvironment;
import unnamed.ChatView;
import unnamed.CustomButton;
import unnamed.HttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat bar of the private chat with the home group's host: texts, emoji, faces, voice,
 * pictures, GIFs and the hidden developer inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBarJobsTest extends HostChatFixture {
    @Override
    String phone() {
        // Each job class logs in with its own number, which the fixture reads through this
        // override.
        return "13500135002";
    }

    /** The bar's shown icon button with this picture. */
    static View button(ChatView chat, int icon) {
        ChatBar bar = AppLauncher.find(chat, ChatBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // Robolectric's drawable shadow gives the resource id the drawable came from. This
            // makes the icon identify the button.
            if (child.isShown() && child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                return child;
            }
        }
        // With no match, the test fails and the message names the icon id it looked for.
        throw new AssertionError("no button " + icon);
    }

    @Test
    public void sendsATextWithAMentionAndIgnoresAnEmptyOne() throws Exception {
        ChatView chat = openChat();
        send(chat, "");
        send(chat, "@聊点  周末见");
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        // The mention's two spaces reach the host as one: "@聊点  周末见" arrives as "@聊点 周末见".
        assertEquals("@聊点 周末见", hostReceived.get(0).getJSONObject("content").getString("data"));
        assertEquals(1, history().length());
        // The input is cleared after a send.
        assertEquals("", input(chat).getText().toString());
        // A mention the user deletes again is not sent.
        input(chat).setText("@聊点  在吗");
        send(chat, "在吗");
        AppLauncher.idleUntil(() -> hostReceived.size() == 2);
        // Only "在吗" arrives, so the mention typed earlier was not kept as a hidden part of the
        // message.
        assertEquals("在吗", hostReceived.get(1).getJSONObject("content").getString("data"));
    }

    @Test
    public void insertsAnEmojiAfterTheText() throws Exception {
        ChatView chat = openChat();
        input(chat).setText("早");
        button(chat, R.drawable.ic_chat_emoji).performClick();
        AppLauncher.idleFor(500);
        EmojiPanel panel = AppLauncher.find(chat, EmojiPanel.class);
        // The panel's first TextView is taken as the emoji. Its text is read before the tap so the
        // expected input can be built.
        String emoji = AppLauncher.find(panel, android.widget.TextView.class).getText().toString();
        AppLauncher.find(panel, android.widget.TextView.class).performClick();
        assertEquals("早" + emoji, input(chat).getText().toString());
    }

    @Test
    public void sendsAFaceFromTheFacePanel() throws Exception {
        // The faces the bot room's users posted (as the room posts a picture it got).
        String[] faces = new String[4];
        for (int i = 0; i < faces.length; i++) {
            // Four faces, each uploaded with a different argument, then posted to the bot room, so
            // the panel has several to show.
            faces[i] = upload("face" + i, 0xFF102030 * (i + 1));
            AppLauncher.call("/chatbot/image/battle/post", new JSONObject().put("src", faces[i]).toString());
        }
        ChatView chat = openChat();
        button(chat, R.drawable.ic_chat_face).performClick();
        AppLauncher.idleFor(500);
        WaFaceView panel = AppLauncher.find(decor, WaFaceView.class);
        Class<? extends View> cell = Class.forName(WaFaceView.class.getName() + "$FaceCell").asSubclass(View.class);
        // The newest face comes first.
        AppLauncher.shown(panel, cell).performClick();
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        JSONObject sent = hostReceived.get(0);
        assertEquals("pic", sent.getString("type"));
        // The first shown cell sends faces[3], the last one posted.
        assertEquals(faces[3], sent.getJSONObject("content").getString("data"));
        AppLauncher.idleFor(1000);
        // Sending a face closes the face panel, and the chat then shows an image card.
        assertNull(AppLauncher.find(decor, WaFaceView.class));
        assertNotNull(AppLauncher.find(chat, WaImagesCard.class));
    }

    @Test
    public void recordsAndSendsAVoiceMessage() throws Exception {
        // The permission is granted before the audio button is pressed, so recording can start
        // when the button is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatView chat = openChat();
        button(chat, R.drawable.ic_audio).performClick();
        AppLauncher.idleFor(500);
        AudioBarView panel = AppLauncher.find(chat, AudioBarView.class);
        View hold = AppLauncher.findText(panel, "按住");
        // Both events share one down time. The up event is stamped 1200 ms later, and the thread
        // also sleeps 1200 ms so real time passes too.
        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone's sound, written where the recorder was told to (Robolectric's writes none).
        try (FileOutputStream out = new FileOutputStream((File) ReflectionHelpers.getField(panel, "recordFile"))) {
            // 2048 zero bytes stand for the recorded sound, so the file is not empty when the
            // recording is sent.
            out.write(new byte[2048]);
        }
        Thread.sleep(1200);
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        JSONObject sent = hostReceived.get(0);
        assertEquals("audio", sent.getString("type"));
        // The data field is itself a JSON string. The 1.2 seconds held arrive as a duration of 1.
        assertEquals(1, new JSONObject(sent.getJSONObject("content").getString("data")).getInt("duration"));
        AppLauncher.idleFor(500);
        assertNotNull(AppLauncher.find(chat, WaAudioCard.class));
    }

    @Test
    public void attachesAPictureFromTheGallery() throws Exception {
        ChatView chat = openChat();
        button(chat, R.drawable.ic_chat_image).performClick();
        pickPicture(0xFF20A040);
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        JSONObject sent = hostReceived.get(0);
        assertEquals("pic", sent.getString("type"));
        String url = sent.getJSONObject("content").getString("data");
        // The picture is uploaded to the test server's /files/ path before its URL is sent to the
        // host.
        assertTrue(url, url.startsWith(System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/"));
        // The chat shows the upload card for the picture it sent.
        assertNotNull(AppLauncher.find(chat, WaUploadImagesCard.class));
    }

    /**
     * The GIF panel: nothing in the chat bar opens it (its plugin is never set), so the test
     * builds it as the bar would hold it, and searches the posts' pictures by a word.
     */
    @Test
    public void searchesGifsByAWord() throws Exception {
        String cat = upload("cat", 0xFFE0A020);
        String kitten = upload("kitten", 0xFFE0C080);
        // The host's posts in the home group, a few words and a picture each.
        post("猫来了||" + new JSONObject().put("src", cat));
        post("狗来了||" + new JSONObject().put("src", upload("dog", 0xFF202020)));
        post("小猫||" + new JSONObject().put("src", kitten));
        openChat();
        WaGifPlugin plugin = new WaGifPlugin(main);
        List<String> picked = new ArrayList<>();
        plugin.setGifSelectListener(new ResultCallback<String>() {
            @Override
            public void onResult(String url) {
                picked.add(url);
            }
        });
        AppController.getInstance().pushView(plugin);
        plugin.search("猫");
        // The first cell is the panel's action; the found pictures follow, newest first.
        Class<? extends View> cell = Class.forName(WaGifPlugin.class.getName() + "$GifItemView").asSubclass(View.class);
        List<View> cells = new ArrayList<>();
        // The cells are gathered afresh on every poll, clearing the list first. Otherwise repeated
        // polls would pile up duplicates before the count reaches 3.
        AppLauncher.idleUntil(() -> {
            cells.clear();
            collect(plugin, cell, cells);
            return cells.size() == 3;
        });
        // With the action cell first and the newest picture next, index 2 is the older "猫" post,
        // the cat picture.
        cells.get(2).performClick();
        // The listener receives exactly one URL: the picture of the clicked cell.
        assertEquals(List.of(cat), picked);
    }

    /**
     * Posts as HOST into the single group whose id is given here. The content goes in the "R"
     * field.
     */
    private static void post(String content) throws Exception {
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", HOST)
                .put("groups", new JSONArray().put("f84058ae62e593bc2a7837f24bcfcaa8")).put("R", content).toString());
    }

    /**
     * Same depth-first gathering as in CardFeedJobsTest, typed to View subclasses.
     */
    private static void collect(View view, Class<? extends View> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void hiddenInputsOpenTheTokenFormAndSendNothing() throws Exception {
        ChatView chat = openChat();
        send(chat, "508508508");
        assertTrue(AppLauncher.showsText(decor, "请输入口令"));
        // Going back closes the token form, so the second hidden input opens it again rather than
        // finding it still open.
        AppLauncher.back(main);
        send(chat, "美男子李明");
        assertTrue(AppLauncher.showsText(decor, "请输入口令"));
        // Neither hidden input reaches the host or the chat history.
        assertTrue(hostReceived.isEmpty());
        assertEquals(0, history().length());
    }

    /** The passphrase typed in the token form goes to the authorizer, which refuses it: the version stays. */
    @Test
    public void theAuthorizerRefusesAPassphrase() throws Exception {
        ChatView chat = openChat();
        // The version type is read before the passphrase, so the final check can show that the
        // refusal left it unchanged.
        int version = AppEnvironment.getInstance().getVersionType();
        send(chat, "美男子李明");
        EditText phrase = AppLauncher.findHint(decor, "口令");
        phrase.setText("天王盖地虎");
        // The form's confirm button is found beside the field, in the field's parent.
        AppLauncher.find((View) phrase.getParent(), CustomButton.class).performClick();
        AppLauncher.idleUntil(() -> "口令验证错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(version, AppEnvironment.getInstance().getVersionType());
    }
}
