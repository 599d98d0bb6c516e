/*
 * Robolectric tests that drive the drawer's message centre against the test server, with a second
 * socket.io client acting as another registered user named 小红. setUp opens the home activity,
 * registers that user, names them, connects their socket and emits a register with their uid, so
 * each test can make them write to the user through otherSays or otherSaysIn. Tests then either
 * log in afterwards, so the centre must load rooms from the server, or log in online first and
 * watch rows appear live. Each test checks the TalkCardView's rows, the unread badge or the page a
 * tap opens.
 */
package cn.fenbedex.talkmoment;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.fenbedex.talkmoment.card_feature.talk.FriendGridView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkCardView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.UnreadBadgeView;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import io.socket.client.Socket;
import unnamed.ChatView;
import unnamed.UnlockView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The message centre from the drawer: the user's private and discussion rooms from the server, a
 * message of a room the phone does not know yet arriving over the socket, marking all read, the grid of members
 * to chat with while there are no rooms, and the login a logged-out user is asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreJobsTest {
    /**
     * The number the user's own phone logs in with; the other user is registered with a different
     * one in setUp.
     */
    private static final String PHONE = "13400134001";

    private WaMainActivity main;
    private View decor;
    private Socket other;
    /**
     * Server uid of the other user, used both to name private rooms and as the sender in message
     * payloads.
     */
    private int otherUid;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        otherUid = AppLauncher.registerOther("860000000000004", "13400134002");
        // Gives the other user the name the tests later look for in room rows.
        AppLauncher.call("/profile/user/name/post", new JSONObject().put("uid", otherUid).put("name", "小红").toString());
        other = AppLauncher.otherPhoneSocket();
        other.connect();
        // Waits for the connection so the register that follows is emitted on a connected socket.
        AppLauncher.idleUntil(other::connected);
        other.emit("register", new JSONObject().put("uid", otherUid));
    }

    @After
    public void tearDown() {
        // The null check lets tearDown run even when setUp failed before the socket was made.
        if (other != null) {
            other.close();
        }
        AppLauncher.close(main);
    }

    /** The other user writes to the user, from their own phone. */
    private void otherSays(String text) throws Exception {
        // Private room ids put the smaller uid first, so both sides build the same id: user 7 and
        // otherUid 12 give private_7_12, as do 12 and 7.
        int uid = UserManager.getInstance().getUserId();
        otherSaysIn("private_" + Math.min(uid, otherUid) + "_" + Math.max(uid, otherUid), text);
    }

    private void otherSaysIn(String room, String text) throws Exception {
        // The payload names the sender uid, the room, the text with a userbot_ sender tag, and the
        // current time in milliseconds.
        other.emit("message", new JSONObject().put("uid", otherUid).put("room", room)
                .put("content", new JSONObject().put("data", text).put("from", "userbot_" + otherUid))
                .put("time", System.currentTimeMillis()));
        // A fixed second lets the message reach the server and, if the user is online, the phone.
        AppLauncher.idleFor(1000);
    }

    /** A discussion room the other user makes with the user in it; its id. */
    private String otherMakesRoom(String name) throws Exception {
        // Creates the room over HTTP with the other user as owner, an empty group and the user's
        // uid as the only member, then reads the id from result.room_expert.room.
        return AppLauncher.call("/arena/room/expert/post", new JSONObject().put("uid", otherUid).put("name", name).put("group", "")
                .put("members", new JSONArray().put(UserManager.getInstance().getUserId())).toString())
                .getJSONObject("result").getJSONObject("room_expert").getString("room");
    }

    private TalkCardView openMessageCentre() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "消息中心");
        return AppLauncher.find(decor, TalkCardView.class);
    }

    /**
     * The message is sent before logIn, so only the server can supply the room.
     */
    @Test
    public void listsTheRoomsKeptOnTheServer() throws Exception {
        // Written while the user's phone was not logged in: the room is known only to the server.
        otherSays("周末去看展吗");
        // Plain logIn here, unlike the live tests below, which use logInOnline.
        AppLauncher.logIn(main, PHONE);
        TalkCardView centre = openMessageCentre();
        assertTrue(AppLauncher.showsText(centre, "小红"));
        assertTrue(AppLauncher.showsText(centre, "周末去看展吗"));
    }

    @Test
    public void listsTheDiscussionRoomsTheUserIsIn() throws Exception {
        otherSaysIn(otherMakesRoom("周末读书会"), "本周读什么");
        AppLauncher.logIn(main, PHONE);
        TalkCardView centre = openMessageCentre();
        assertTrue(AppLauncher.showsText(centre, "周末读书会"));
        assertTrue(AppLauncher.showsText(centre, "本周读什么"));
    }

    @Test
    public void asksALoggedOutUserToLogIn() throws Exception {
        // No login in this test, so the centre opens in its logged-out state.
        TalkCardView centre = openMessageCentre();
        // The empty friend grid offers its login button (the grid's one text that takes taps).
        FriendGridView grid = AppLauncher.find(centre, FriendGridView.class);
        assertTrue(grid.isShown());
        // Clicks every visible TextView child with a click listener rather than looking for a
        // fixed label.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof TextView && child.isShown() && child.hasOnClickListeners()) {
                child.performClick();
            }
        }
        AppLauncher.idleFor(1000);
        assertNotNull(AppLauncher.find(decor, UnlockView.class));
    }

    @Test
    public void showsAMessageOfANewRoomAsItArrives() throws Exception {
        // logInOnline is used where messages must arrive after the centre is already open.
        AppLauncher.logInOnline(main, PHONE);
        TalkCardView centre = openMessageCentre();
        otherSays("你好呀");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(centre, "你好呀"));
        // The new room's name is the other user's, asked of the server.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(AppLauncher.find(centre, WaTalkItem.class), "小红"));
        WaTalkItem row = AppLauncher.find(centre, WaTalkItem.class);
        assertTrue(AppLauncher.showsText(row, "你好呀"));
        assertTrue(AppLauncher.find(row, UnreadBadgeView.class).isShown());
    }

    @Test
    public void showsAMessageOfANewDiscussionRoomAsItArrives() throws Exception {
        AppLauncher.logInOnline(main, PHONE);
        TalkCardView centre = openMessageCentre();
        otherSaysIn(otherMakesRoom("周末读书会"), "今晚见");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(centre, "今晚见"));
        WaTalkItem row = AppLauncher.find(centre, WaTalkItem.class);
        assertTrue(AppLauncher.showsText(row, "周末读书会"));
        assertTrue(AppLauncher.showsText(row, "今晚见"));
    }

    @Test
    public void marksAllRoomsRead() throws Exception {
        AppLauncher.logInOnline(main, PHONE);
        TalkCardView centre = openMessageCentre();
        otherSays("在吗");
        // otherSays has already idled a second, so the row is expected to exist here without
        // polling.
        WaTalkItem row = AppLauncher.find(centre, WaTalkItem.class);
        assertTrue(AppLauncher.find(row, UnreadBadgeView.class).isShown());
        // The title bar's action button opens the menu; the 600 ms idle lets it show before its
        // item is tapped.
        AppLauncher.find(centre, TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleFor(600);
        AppLauncher.tapText(decor, "全部标为已读");
        assertFalse(AppLauncher.find(row, UnreadBadgeView.class).isShown());
        // The shared TalkManager's count must drop to zero too, not only the badge.
        assertEquals(0, TalkManager.getInstance().getUnreadCount());
    }

    @Test
    public void chatsWithARecommendedMemberFromTheEmptyGrid() throws Exception {
        // Registers eight members named 聊友1 to 聊友8 and joins each to the home group
        // GroupPageJobsTest uses, filling the recommended grid.
        for (int i = 1; i <= 8; i++) {
            int uid = AppLauncher.registerOther("86000000000010" + i, "1340013410" + i);
            AppLauncher.call("/profile/user/name/post", new JSONObject().put("uid", uid).put("name", "聊友" + i).toString());
            AppLauncher.call("/group/join?group=" + GroupPageJobsTest.HOME_GROUP + "&uid=" + uid, null);
        }
        // Plain logIn with no rooms, so the centre shows the member grid.
        AppLauncher.logIn(main, PHONE);
        TalkCardView centre = openMessageCentre();
        // The newest member comes first.
        AppLauncher.find(centre, FriendGridView.ShakeImageView.class).performClick();
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        AppLauncher.idleFor(1000);
        // 聊友8 was registered last, so as the newest it is the first image tapped above.
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ChatView.class), "聊友8"));
    }
}
