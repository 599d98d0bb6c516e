/*
 * Robolectric tests of the friend features: requests sent and answered through FriendApi, hiding
 * the friend list in the privacy settings, and paging through FriendListView. Each test starts
 * from the home screen logged in with PHONE and closes the activity afterwards. Direct
 * AppLauncher.call requests play the part of other users' devices and set up or check server
 * state. The friends helper reads the user's own list, and collect turns FriendApi callbacks into
 * a list the tests wait on.
 */
package cn.fenbedex.talkmoment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.PrivacySettingView;
import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendListView;
import unnamed.ChatView;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Friends: requests sent and accepted (FriendApi, which no view of the first commit calls), who may
 * see the user's friend list (the full settings' 隐私设置), and the friend list page, which nothing
 * opens: the test shows it as the app shows its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    /**
     * Fixed login number, so every test here runs as the same account.
     */
    private static final String PHONE = "13800138045";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, PHONE);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void acceptsARequestAndSendsOne() throws Exception {
        // Read after the login in setUp, so this is the logged-in user's uid.
        int me = AppPrefs.getUid();
        int cat = newHost("cat");
        int dog = newHost("dog");
        // cat's request is made directly on the server, so the app only has to accept it.
        AppLauncher.call("/arena/user/friend/application/send", new JSONObject().put("source_uid", cat).put("target_uid", me).toString());
        List<String> answers = new ArrayList<>();
        // collect adds every answer to the list; the assertion below expects null for success and
        // a message string for a refusal.
        FriendApi.acceptFriendRequest(cat, collect(answers));
        AppLauncher.idleUntil(() -> answers.size() == 1);
        assertNull(answers.get(0));
        // Index 0 works because cat is the only friend so far, and the list is newest first.
        assertEquals("cat", friends(me).getJSONObject(0).getString("name"));
        // A request answered once is gone; a new one waits for dog.
        List<String> sent = new ArrayList<>();
        // The same request is accepted a second time; it was used up by the first accept, so the
        // answer at index 1 is the refusal message.
        FriendApi.acceptFriendRequest(cat, collect(answers));
        FriendApi.sendFriendRequest(dog, collect(sent));
        // Both callbacks must have arrived, two answers and one send, before either result is
        // checked.
        AppLauncher.idleUntil(() -> answers.size() == 2 && sent.size() == 1);
        assertEquals("没有这个好友申请", answers.get(1));
        assertNull(sent.get(0));
        // dog accepts the user's request on the server; dog then becomes the newest friend and
        // comes before cat at index 0.
        AppLauncher.call("/arena/user/friend/application/accept?source_uid=" + me + "&target_uid=" + dog, null);
        assertEquals("dog", friends(me).getJSONObject(0).getString("name"));
    }

    @Test
    public void hidesTheFriendListFromOthers() throws Exception {
        int me = AppPrefs.getUid();
        befriend(me, newHost("cat"));
        // The full settings, as UserManager.openUserPage builds them.
        AppController.getInstance().showPage(new SettingsView(main));
        AppLauncher.idleFor(1000);
        tapExact(decor, "隐私设置");
        PrivacySettingView page = AppLauncher.find(decor, PrivacySettingView.class);
        // The first CompoundButton on the page is taken as the visibility switch. Waiting until it
        // is checked lets the loaded setting arrive first, so the click turns visibility off.
        CompoundButton visible = AppLauncher.find(page, CompoundButton.class);
        AppLauncher.idleUntil(visible::isChecked);
        visible.performClick();
        AppLauncher.idleFor(500);
        // Asked with dog as uid and the user as other_uid, unlike friends(), which passes the user
        // for both.
        JSONObject seen = AppLauncher.call("/arena/user/friend/list?uid=" + newHost("dog") + "&other_uid=" + me, null);
        assertEquals("PRIVATE", seen.getString("visibility"));
        assertEquals(0, seen.getJSONArray("list").length());
        assertEquals(1, friends(me).length());
    }

    @Test
    public void friendListPagesAndOpensAFriend() throws Exception {
        int me = AppPrefs.getUid();
        // Added first and followed by 20 more, so it is the 21st entry of the newest-first list
        // and not on the first page shown.
        befriend(me, newHost("最早的朋友"));
        for (int i = 0; i < 20; i++) {
            befriend(me, newHost("friend" + i));
        }
        FriendListView page = new FriendListView(main, me);
        page.setTitle("我的好友");
        AppController.getInstance().pushView(page);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(page, "friend19"));
        assertFalse(AppLauncher.showsText(page, "最早的朋友"));
        RecyclerView list = AppLauncher.find(page, WaRecycleView.class);
        // Scrolling to the last loaded row must make the list fetch the next page, which brings in
        // the earliest friend.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(page, "最早的朋友"));
        tapExact(page, "最早的朋友");
        // Tapping a friend opens a ChatView; the extra second lets its title load before the name
        // is checked.
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ChatView.class), "最早的朋友"));
    }

    @Test
    public void friendListKeepsAFullPageWhenNothingFollows() throws Exception {
        int me = AppPrefs.getUid();
        // Exactly 20 friends, so after scrolling to the end there is nothing more to load; friend0
        // is the oldest and must still be shown.
        for (int i = 0; i < 20; i++) {
            befriend(me, newHost("friend" + i));
        }
        FriendListView page = new FriendListView(main, me);
        AppController.getInstance().pushView(page);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(page, "friend19"));
        RecyclerView list = AppLauncher.find(page, WaRecycleView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(page, "friend0"));
    }

    /** other asks from their phone, and the user's other device accepts. */
    private static void befriend(int me, int other) throws Exception {
        // The order matters: the accept call refers to the request that the send call creates.
        AppLauncher.call("/arena/user/friend/application/send", new JSONObject().put("source_uid", other).put("target_uid", me).toString());
        AppLauncher.call("/arena/user/friend/application/accept?source_uid=" + other + "&target_uid=" + me, null);
    }

    /** The user's friends as the user sees them, newest first. */
    private static JSONArray friends(int uid) throws Exception {
        // Passing the same uid for both parameters asks for the list as its owner sees it.
        return AppLauncher.call("/arena/user/friend/list?uid=" + uid + "&other_uid=" + uid, null).getJSONArray("list");
    }

    private static ResultCallback2<String> collect(List<String> answers) {
        return new ResultCallback2<String>() {
            @Override
            public void onResult(String answer) {
                answers.add(answer);
            }
        };
    }
}
