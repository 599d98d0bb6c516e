package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.chat.ChatRoomView;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.bar.TopicBottomBar;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaChatListView;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaUploadImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaWaitCard;
import cn.fenbedex.talkmoment.home.WaChannelSelectView;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.topic.HotTopicPanel;
import cn.fenbedex.talkmoment.topic.WaHotTopicModel;
import com.lzy.imagepicker.ui.ImageGridActivity;
import cn.fenbedex.talkmoment.topic.TopicInputBar;
import server.StandInServer;
import unnamed.IconButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room of bots. Nothing in the app opens it: the test builds it and pushes it as the app
 * pushes its other pages; its bars, list and dispatcher are built as the room builds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BotRoomJobsTest {
    /**
     * Set by setUp; tearDown finishes it, and the picker results in sendsAPicture are delivered to
     * it.
     */
    private WaMainActivity main;
    /**
     * The main window's root view, searched for the hot topic panel, which is not inside the
     * room's tree.
     */
    private View decor;
    private ChatRoomView room;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, "13800002602");
        room = new ChatRoomView(main);
        // The room is created only after the login and is shown by pushing it, the way other pages
        // appear.
        AppController.getInstance().pushPage(room);
        // The room's bots load as it opens.
        AppLauncher.idleUntil(() -> ChatRoomManager.getInstance().getBot("bot_parrot") != null);
        // Gives the rest of the room's first answers time to arrive after the parrot is known.
        AppLauncher.idleFor(500);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void chatsWithTheBots() throws Exception {
        send("今天好热");
        // The sender's own words are checked at once, while the bot's answer is polled, because it
        // comes back later through the server.
        assertTrue(AppLauncher.showsText(room, "今天好热"));
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "今天好热！今天好热！"));
    }

    @Test
    public void loadsTheRoomsBots() throws Exception {
        // Exactly one fetch of the bot list since this test's server reset, which is the one the
        // room made as it opened.
        assertEquals(1, StandInServer.requests("/chatroom/chatbots/get"));
        assertEquals("学舌鸟", ChatRoomManager.getInstance().getBot("bot_parrot").getNickname());
        // The room's strip shows one avatar a bot.
        assertEquals(3, AppLauncher.find(room, WaChannelSelectView.AvatarPanel.class).getChildCount());
    }

    @Test
    public void mentionsABotFromTheChannelStrip() throws Exception {
        // Child 0 of the avatar strip is the parrot; tapping it fills the bar with "@", the
        // nickname and two spaces.
        AppLauncher.find(room, WaChannelSelectView.AvatarPanel.class).getChildAt(0).performClick();
        AppLauncher.idleFor(500);
        assertEquals("@学舌鸟  ", AppLauncher.find(room, ChatBar.class).getText());
    }

    /** A bot without a nickname is mentioned by the nickname of the user its name is. */
    @Test
    public void mentionsABotWithoutANickname() throws Exception {
        ChatBot bot = new ChatBot();
        // Only the name is set, so the bar must find a nickname some other way; the test polls,
        // since it may not be known at once.
        bot.setName("100000");
        room.getBottomBar().showMessage(bot);
        ChatBar bar = AppLauncher.find(room, ChatBar.class);
        AppLauncher.idleUntil(() -> bar.getText().startsWith("@聊点"));
    }

    @Test
    public void tellsWhetherItsListIsEmpty() throws Exception {
        // Right after setUp, no message has been sent, so the list is empty.
        assertTrue(room.isListViewEmpty());
        send("今天好热");
        AppLauncher.idleUntil(() -> !room.isListViewEmpty());
    }

    @Test
    public void mentionsABotByItsAvatar() throws Exception {
        send("今天好热");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "今天好热！今天好热！"));
        // A long press on a card's avatar mentions the bot that wrote that card.
        card("今天好热！今天好热！").getAvatar().performLongClick();
        AppLauncher.idleFor(500);
        ChatBar bar = AppLauncher.find(room, ChatBar.class);
        // The bar takes the mention and raises the keyboard, over which it shows.
        showKeyboard();
        assertTrue(bar.isShown());
        assertEquals("@学舌鸟  ", bar.getText());
        AppLauncher.find(bar, EditText.class).append("下雨了");
        AppLauncher.tapText(bar, "发送");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "下雨了！下雨了！"));
    }

    @Test
    public void pausesAndResumesTheBots() throws Exception {
        send("你好呀");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "你好呀！你好呀！"));
        // The wait card after the bots' words: a tap holds their next words, another lets them come.
        View wait = AppLauncher.find(AppLauncher.find(room, WaWaitCard.class),
                Class.forName(WaWaitCard.class.getName() + "$LoadingView").asSubclass(View.class));
        wait.performClick();
        send("再见");
        // Two seconds of looper time without "再见！再见！" shows the bot is held; the second tap below
        // releases it.
        AppLauncher.idleFor(2000);
        assertTrue(AppLauncher.showsText(room, "再见"));
        assertFalse(AppLauncher.showsText(room, "再见！再见！"));
        wait.performClick();
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "再见！再见！"));
    }

    /** The keyboard comes up: the room's list loses its height. */
    private void showKeyboard() {
        View list = room.getMultiChatView();
        // Only the list's bounds shrink: for a list from 0 to 1000 the new bottom is 400. Nothing
        // is laid out again.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 600);
    }

    @Test
    public void sendsAPicture() throws Exception {
        TopicInputBar bar = openPanel();
        // The photo button is told apart from the bar's other images by the resource its drawable
        // was created from, not by type or id.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child.isShown() && child instanceof ImageView
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.wa_hot_topic_input_bar_photo) {
                child.performClick();
            }
        }
        // The photo button starts the picture picker for a result; the picked result is then
        // handed back to main as the system would.
        Intent selectIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        WaPictureSelectActivity select = AppLauncher.pickPicture(selectIntent, 0xFF20A040);
        shadowOf(main).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        AppLauncher.idleUntil(() -> AppLauncher.find(room, WaImagesCard.class) != null);
        assertNotNull(AppLauncher.find(room, WaUploadImagesCard.class));
        // The picture went up, and the bots' picture store holds it.
        JSONArray faces = AppLauncher.call("/image/battle/search/by/text", "{\"text\":\"\"}").getJSONArray("result");
        assertEquals(1, faces.length());
        assertTrue(new JSONObject(faces.getJSONObject(0).getString("R")).getString("src").contains("/files/"));
    }

    @Test
    public void sendsATopicTip() throws Exception {
        // Only the name is set; the panel's "搜索" sends that name into the room as the message.
        WaHotTopicModel weekend = new WaHotTopicModel();
        weekend.mName = "周末去哪";
        AppController.getInstance().showHotTopicPanel(weekend);
        panelShown();
        GroupPageJobsTest.tapExact(AppLauncher.find(AppLauncher.find(decor, HotTopicPanel.class), TopicInputBar.class), "搜索");
        assertTrue(AppLauncher.showsText(room, "周末去哪"));
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "周末去哪！周末去哪！"));
    }

    @Test
    public void setsAndClearsTheBackground() throws Exception {
        Intent pick = new Intent(main, WaPictureSelectActivity.class).putExtra("type", WaPictureSelectActivity.REQUEST_CHAT_BACKGROUND);
        // Here the picker is the one delivering the result, so main receives nothing; the change
        // shows through the toast and the room's background image.
        AppLauncher.pickPicture(pick, 0xFF3050A0);
        assertEquals(main.getString(R.string.changeBackgroundSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, room.getBackgroundImg().getVisibility());
        assertTrue(ChatRoomManager.getInstance().getBackground().endsWith("photo.png"));

        // The picker's 删除 takes it away.
        WaPictureSelectActivity select = Robolectric.buildActivity(WaPictureSelectActivity.class, pick).setup().get();
        ShadowActivity.IntentForResult gridIntent = shadowOf(select).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gridIntent.intent).setup().get();
        GroupPageJobsTest.tapExact(grid.getWindow().getDecorView(), "删除");
        shadowOf(select).receiveResult(gridIntent.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        assertEquals(main.getString(R.string.deleteBackgroundSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, room.getBackgroundImg().getVisibility());
        assertEquals("", ChatRoomManager.getInstance().getBackground());
    }

    private void panelShown() throws InterruptedException {
        // find ignores visibility, so the panel must be both present and shown before the tests
        // use its bar.
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, HotTopicPanel.class) != null && AppLauncher.find(decor, HotTopicPanel.class).isShown());
    }

    /** The room's topic bar opens the hot topic panel; its bar, ready to write in. */
    private TopicInputBar openPanel() throws Exception {
        TopicInputBar topicBar = AppLauncher.find(AppLauncher.find(room, TopicBottomBar.class), TopicInputBar.class);
        // The room's own topic bar holds the IconButton that opens the panel; the bar written in
        // is the panel's, found under decor.
        AppLauncher.find(topicBar, IconButton.class).performClick();
        panelShown();
        TopicInputBar bar = AppLauncher.find(AppLauncher.find(decor, HotTopicPanel.class), TopicInputBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Only children whose class is exactly View are clicked; subclasses such as the bar's
            // images are passed over.
            if (bar.getChildAt(i).getClass() == View.class && bar.getChildAt(i).isShown()) {
                bar.getChildAt(i).performClick();
            }
        }
        return bar;
    }

    /** The card of the list showing the text. */
    private WaChatBasicCard card(String text) {
        WaChatListView list = AppLauncher.find(room, WaChatListView.class);
        // Only direct children of the list are checked, so a card that is not on screen is never
        // found and this throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof WaChatBasicCard && AppLauncher.showsText(list.getChildAt(i), text)) {
                return (WaChatBasicCard) list.getChildAt(i);
            }
        }
        throw new AssertionError("no card shows " + text);
    }

    /** The room's topic bar opens the hot topic panel, whose bar writes to the room. */
    private void send(String text) throws Exception {
        TopicInputBar bar = openPanel();
        // The text is set directly on the panel's field rather than typed in.
        bar.getEditText().setText(text);
        GroupPageJobsTest.tapExact(bar, "搜索");
    }
}
