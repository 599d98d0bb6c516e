package cn.fenbedex.talkmoment;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.fenbedex.talkmoment.chat.ChatRoomView;
import cn.fenbedex.talkmoment.chat.bar.TopicBottomBar;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.topic.HotTopicPanel;
import cn.fenbedex.talkmoment.topic.TopicInputBar;
import unnamed.HttpClient;
import unnamed.IconButton;

import static org.junit.Assert.assertTrue;

/**
 * The room of bots. Nothing in the app opens it: the test builds it and pushes it as the app
 * pushes its other pages; its bars, list and dispatcher are built as the room builds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BotRoomJobsTest {
    private WaMainActivity main;
    private View decor;
    private ChatRoomView room;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        main.onBackPressed();
        AppLauncher.idleFor(500);
        AppLauncher.logIn(main, "13800002602");
        room = new ChatRoomView(main);
        AppController.getInstance().pushPage(room);
        // The room's bots load as it opens.
        AppLauncher.idleUntil(() -> ChatRoomManager.getInstance().getBot("bot_parrot") != null);
        AppLauncher.idleFor(500);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    @Test
    public void chatsWithTheBots() throws Exception {
        send("今天好热");
        assertTrue(AppLauncher.showsText(room, "今天好热"));
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "今天好热！今天好热！"));
    }

    /** The room's topic bar opens the hot topic panel, whose bar writes to the room. */
    private void send(String text) throws Exception {
        TopicInputBar topicBar = AppLauncher.find(AppLauncher.find(room, TopicBottomBar.class), TopicInputBar.class);
        AppLauncher.find(topicBar, IconButton.class).performClick();
        AppLauncher.idleFor(1500);
        TopicInputBar bar = AppLauncher.find(AppLauncher.find(decor, HotTopicPanel.class), TopicInputBar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getClass() == View.class && bar.getChildAt(i).isShown()) {
                bar.getChildAt(i).performClick();
            }
        }
        bar.getEditText().setText(text);
        GroupPageJobsTest.tapExact(bar, "搜索");
    }
}
