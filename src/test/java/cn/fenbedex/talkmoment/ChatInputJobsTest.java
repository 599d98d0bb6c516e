/*
 * Drives the chat bar's face panel and the hot-topic panel under Robolectric, using the chat, the
 * decor view and the list of messages the host received, all inherited from HostChatFixture. Each
 * test sets up data through AppLauncher calls or real taps, then polls with idleUntil until the UI
 * or the server shows the result. The private helpers walk the view tree: shown and collect gather
 * the visible views of a type, indexOf finds an ImageView by the resource its drawable was made
 * from, and edit uncovers the topic bar's text field before anything is typed into it.
 */
package cn.fenbedex.talkmoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.user.ugc.WaFaceView;
import cn.fenbedex.talkmoment.topic.HotTopicPanel;
import cn.fenbedex.talkmoment.topic.TopicInputBar;
import cn.fenbedex.talkmoment.topic.WaHotTopicModel;
import unnamed.ChatView;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inputs beside the chat bar: the face panel's sticker search, and the hot-topic panel with its
 * topic bar, which opens through AppController.showHotTopicPanel as the bar's classify button
 * opens it (nothing in the first commit builds a bar that shows that button).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInputJobsTest extends HostChatFixture {
    /**
     * The fixture logs in with this phone, and the tests that call logIn themselves reuse it.
     */
    @Override
    String phone() {
        return "13500135051";
    }

    @Test
    public void searchesAStickerAndSendsIt() throws Exception {
        // Two stickers are posted with different images and captions, so the panel first shows two
        // cells and a caption search can narrow them to one.
        String cat = upload("cat", 0xFFE0A020);
        AppLauncher.call("/chatbot/image/battle/post", new JSONObject().put("src", cat).put("text", "猫猫").toString());
        AppLauncher.call("/chatbot/image/battle/post", new JSONObject().put("src", upload("dog", 0xFF202020)).put("text", "狗狗").toString());
        ChatView chat = openChat();
        ChatBarJobsTest.button(chat, R.drawable.ic_chat_face).performClick();
        AppLauncher.idleFor(500);
        WaFaceView panel = AppLauncher.find(decor, WaFaceView.class);
        // FaceCell is a nested class, so Class.forName needs its binary name with the '$'
        // separator.
        Class<?> cell = Class.forName(WaFaceView.class.getName() + "$FaceCell");
        // Waiting for both cells before typing ensures that the later drop to one cell comes from
        // the search, not from loading.
        AppLauncher.idleUntil(() -> shown(panel, cell).size() == 2);
        AppLauncher.find(panel, EditText.class).setText("猫");
        // One face is found: a row of one.
        AppLauncher.idleUntil(() -> shown(panel, cell).size() == 1);
        // Tapping the only cell left sends it; the host should get a "pic" message whose content
        // data is the src returned for the cat upload.
        shown(panel, cell).get(0).performClick();
        AppLauncher.idleUntil(() -> !hostReceived.isEmpty());
        assertEquals("pic", hostReceived.get(0).getString("type"));
        assertEquals(cat, hostReceived.get(0).getJSONObject("content").getString("data"));
    }

    @Test
    public void hotTopicPanelSuggestsWhatTheUserMeans() throws Exception {
        // This test never calls openChat, so it logs in itself before opening the panel.
        AppLauncher.logIn(main, phone());
        // The group's name contains the character typed below, which is what lets the panel
        // suggest it.
        newGroup("猫咪圈", newHost("cat"));
        HotTopicPanel panel = openPanel(null);
        assertTrue(AppLauncher.showsText(panel, "热门话题"));
        // edit first clicks away the cover over the field, otherwise setText would go to a hidden
        // field.
        edit(AppLauncher.find(panel, TopicInputBar.class)).setText("猫");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(panel, "猫咪圈"));
        assertTrue(AppLauncher.showsText(panel, "你是在想..."));
        // Picking a suggestion is expected to close the panel.
        tapExact(panel, "猫咪圈");
        assertFalse(panel.isShown());
    }

    @Test
    public void topicBarSearchesTheTypedTextOrOpensThePictures() throws Exception {
        AppLauncher.logIn(main, phone());
        HotTopicPanel panel = openPanel(null);
        TopicInputBar bar = AppLauncher.find(panel, TopicInputBar.class);
        edit(bar).setText("周末去哪");
        // Searching typed text closes the panel and empties the field for the next opening.
        tapExact(bar, "搜索");
        assertFalse(panel.isShown());
        assertEquals("", bar.getEditText().getText().toString());
        // The panel is reopened but the old bar reference is kept; edit's isShown assertion fails
        // unless that same bar is back on screen.
        openPanel(null);
        edit(bar);
        ((ViewGroup) bar).getChildAt(indexOf(bar, R.drawable.wa_hot_topic_input_bar_photo)).performClick();
        // The photo button starts WaPictureSelectActivity for a result from the main activity, and
        // Robolectric records that intent instead of launching it.
        assertEquals(WaPictureSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void remembersTheHotTopicsSent() throws Exception {
        AppLauncher.logIn(main, phone());
        WaHotTopicModel weekend = topic("周末去哪");
        // With a preset topic, the bar's hint is the topic name wrapped in '#' marks, as the next
        // assertion checks.
        HotTopicPanel panel = openPanel(weekend);
        TopicInputBar bar = AppLauncher.find(panel, TopicInputBar.class);
        assertEquals("#周末去哪#", bar.getEditText().getHint().toString());
        // The field is left empty, so the search sends the preset topic; the pause lets it be
        // recorded as sent.
        tapExact(bar, "搜索");
        AppLauncher.idleFor(500);
        // One topic that was sent and one that was not; removeReadItem should keep only the
        // second.
        ArrayList<WaHotTopicModel> shown = new ArrayList<>(List.of(topic("周末去哪"), topic("今天吃啥")));
        List<Object> unread = new ArrayList<>();
        // removeReadItem hands back the remaining list through the callback, possibly later, so
        // the result is collected there and then polled.
        WaHotTopicModel.removeReadItem(shown, new ResultCallback2<ArrayList>() {
            @Override
            public void onResult(ArrayList left) {
                unread.addAll(left);
            }
        });
        AppLauncher.idleUntil(() -> !unread.isEmpty());
        assertEquals(1, unread.size());
        assertEquals("今天吃啥", ((WaHotTopicModel) unread.get(0)).mName);
    }

    /**
     * Opens the panel through the AppController singleton, as the bar's classify button does,
     * waits a second, then looks the panel up under the decor view.
     */
    private HotTopicPanel openPanel(WaHotTopicModel topic) throws InterruptedException {
        AppController.getInstance().showHotTopicPanel(topic);
        AppLauncher.idleFor(1000);
        return AppLauncher.find(decor, HotTopicPanel.class);
    }

    /** Taps the bar, which covers its field until then; the field. */
    private static EditText edit(TopicInputBar bar) throws InterruptedException {
        // Each visible child whose class is exactly View, not a subclass, is treated as the cover
        // and clicked, with 300 ms for the field to appear.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getClass() == View.class && bar.getChildAt(i).isShown()) {
                bar.getChildAt(i).performClick();
                AppLauncher.idleFor(300);
            }
        }
        assertTrue(bar.getEditText().isShown());
        return bar.getEditText();
    }

    private static WaHotTopicModel topic(String name) {
        WaHotTopicModel topic = new WaHotTopicModel();
        topic.mName = name;
        return topic;
    }

    /**
     * Matches the ImageView whose drawable was created from the given resource id; if no child
     * matches, it throws an AssertionError naming the numeric id.
     */
    private static int indexOf(ViewGroup bar, int icon) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof android.widget.ImageView && ((android.widget.ImageView) child).getDrawable() != null
                    && shadowOf(((android.widget.ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                return i;
            }
        }
        throw new AssertionError("no button " + icon);
    }

    /**
     * Collects only views on screen, in tree order, so counts and indexes follow what the user
     * sees.
     */
    private static List<View> shown(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // A view that is not shown has no shown descendants, so its whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // A match is not searched further, so views of the same type nested inside a match are not
        // counted twice.
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
