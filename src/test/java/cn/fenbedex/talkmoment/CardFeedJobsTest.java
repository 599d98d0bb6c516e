/*
 * Drives the card feeds end to end in Robolectric. Each test seeds server state through
 * AppLauncher.call and the group helpers from GroupPageJobsTest and GroupPostJobsTest, then opens
 * or pushes a view, acts on its widgets and waits with idleUntil or idleFor before checking both
 * the screen and the server's JSON. Before each test, setUp opens the home activity and logs in,
 * and tearDown closes it, so every test starts from a fresh, logged-in main. Where the app gives
 * no public way in, the tests use reflection: the bar's nested ActionButton constructor, the
 * refresh layout's mListener field, and the nested FriendPickerEntry class, looked up by name.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.card_feature.task.CheckedSessionStreamView;
import cn.fenbedex.talkmoment.group.GroupPostActionBar;
import cn.fenbedex.talkmoment.group.GroupPostCardView;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.profile.data.WaUpdateAndFetchLayout;
import cn.fenbedex.talkmoment.home.user.ugc.FriendSelectPage;
import cn.fenbedex.talkmoment.home.user.ugc.WaPermissionSettingView;
import cn.fenbedex.talkmoment.home.user.ugc.WaSelectGroupItem;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.exact;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newMember;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.card;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The card feeds beyond a group's stream: the checked square's refresh and paging, the host's
 * menu for a post's author, forwarding a post to more groups and a post's 隐私设置. Nothing in
 * the first commit builds the bar's forward button or the privacy page: the tests build them as
 * the app builds its others.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFeedJobsTest {
    /**
     * The account logged in before every test. The other job classes in this document each log in
     * with a number of their own.
     */
    private static final String PHONE = "13800138046";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        // The window's root. Tests search it for menus, sheets and toasts' pages that open over
        // the page under test, not only inside it.
        decor = main.getWindow().getDecorView();
        // Logging in must follow openHome, because it acts on the activity that openHome returns.
        AppLauncher.logIn(main, PHONE);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void squarePullsInWhatIsNewAndPagesToOlder() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        pick(cat, post(cat, gid, "早先的猫"));
        for (int i = 0; i < 10; i++) {
            pick(cat, post(cat, gid, "猫" + i));
        }
        // As the task centre's 去点赞 opens it.
        CheckedSessionStreamView square = new CheckedSessionStreamView(main);
        AppController.getInstance().pushView(square);
        RecyclerView list = AppLauncher.find(square, WaGroupStreamListView.class);
        // Waiting for more than ten items lets the first load finish before the absence check.
        // Without the wait, an empty list would pass that check trivially.
        AppLauncher.idleUntil(() -> list.getAdapter().getItemCount() > 10);
        assertFalse(AppLauncher.showsText(square, "早先的猫"));
        // Scrolling to the last item makes the list fetch the next, older page, which brings in
        // the earliest pick.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(square, "早先的猫"));

        // A pick made after the square loaded only shows up through a pull.
        pick(cat, post(cat, gid, "刚选的猫"));
        pull(square);
        list.scrollToPosition(0);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(square, "刚选的猫"));
        // A second pull with nothing new picked since the first ends in the "没有更新" toast instead
        // of new cards.
        pull(square);
        AppLauncher.idleUntil(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hostMakesAnAuthorActiveAndKicksThemOut() throws Exception {
        // The logged-in user hosts this group, so tapping an author opens the host's menu.
        String own = newGroup("我的圈", AppPrefs.getUid());
        int cat = newMember(own, "cat");
        post(cat, own, "猫的帖子");
        FansGroupDetailView2 page = openByLink(main, own);
        // The server's own record of cat in the group, read directly so the test does not rely on
        // the menu's labels alone.
        String status = "/group/member/status?group=" + own + "&uid=" + cat;
        tapAuthor(page, "猫的帖子");
        assertNotNull(exact(decor, "关进小黑屋"));
        tapExact(decor, "设为积极分子");
        // A positive activated_at under result shows that "设为积极分子" reached the server.
        assertTrue(AppLauncher.call(status, null).getJSONObject("result").getLong("activated_at") > 0);
        // Reopening the menu after the change now offers "取消积极分子", so the menu reflects the
        // author's current state.
        tapAuthor(page, "猫的帖子");
        assertNotNull(exact(decor, "取消积极分子"));
        tapExact(decor, "踢出圈子");
        assertEquals("TA已经被踢出去了", ShadowToast.getTextOfLatestToast());
        // After the kick, created_at reads 0. It is taken from the response's top level, unlike
        // activated_at, which sits under result.
        assertEquals(0, AppLauncher.call(status, null).getLong("created_at"));
    }

    @Test
    public void forwardsAPostToTheUsersGroup() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "今天的猫");
        String own = newGroup("我的圈", AppPrefs.getUid());
        FansGroupDetailView2 page = openByLink(main, gid);
        GroupPostActionBar bar = AppLauncher.find(card(page, "今天的猫"), GroupPostActionBar.class);
        // The heat count is the text in the bar's first child's first child. It is read before
        // forwarding so the rise can be checked.
        TextView heat = AppLauncher.find(((ViewGroup) bar.getChildAt(0)).getChildAt(0), TextView.class);
        String heatBefore = heat.getText().toString();
        // The bar's button of type 2 (forward to groups), which the bar itself never builds.
        Constructor<?> button = Class.forName(GroupPostActionBar.class.getName() + "$ActionButton")
                .getDeclaredConstructor(GroupPostActionBar.class, Context.class, int.class, int.class, String.class, int.class);
        button.setAccessible(true);
        ((View) button.newInstance(bar, main, R.drawable.post_like_icon, R.drawable.post_like_icon, "0", 2)).performClick();
        AppLauncher.idleFor(1500);
        assertTrue(AppLauncher.showsText(decor, "转到更多圈子"));
        // The row's pick toggle (after its background, avatar and name).
        AppLauncher.shown(decor, WaSelectGroupItem.class, "我的圈").getChildAt(3).performClick();
        tapExact(decor, "完成");
        // Gives the forward time to reach the server before the group's list is read.
        AppLauncher.idleFor(1000);
        // The user's group holds the post now, from the user.
        JSONObject forwarded = AppLauncher.call("/group/lego/list?group=" + own + "&uid=" + AppPrefs.getUid(), null)
                .getJSONObject("result").getJSONArray("sessions").getJSONObject(0);
        assertEquals("今天的猫", forwarded.getJSONObject("theme").getString("answer"));
        assertEquals(AppPrefs.getUid(), forwarded.getJSONObject("author").getInt("uid"));
        // The heat shown rises by one, for example "12" becomes "13". Long.parseLong fails the
        // test if the text is not a plain number.
        assertEquals(String.valueOf(Long.parseLong(heatBefore) + 1), heat.getText().toString());
    }

    @Test
    public void postPrivacyOpensTheFriendPickerOfTheChosenOption() throws Exception {
        int cat = newHost("cat");
        // Cat sends a friend request and the user accepts it, so the friend picker has one name to
        // list.
        AppLauncher.call("/arena/user/friend/application/send", new JSONObject().put("source_uid", cat).put("target_uid", AppPrefs.getUid()).toString());
        AppLauncher.call("/arena/user/friend/application/accept?source_uid=" + cat + "&target_uid=" + AppPrefs.getUid(), null);
        WaPermissionSettingView page = new WaPermissionSettingView(main);
        AppController.getInstance().pushView(page);
        AppLauncher.idleFor(1000);
        List<View> pickers = new ArrayList<>();
        // Entries are gathered before any tap, in tree order. Index 0 then belongs to "部分可见" and
        // index 1 to "不给谁看", as the height checks show.
        collect(page, Class.forName(WaPermissionSettingView.class.getName() + "$FriendPickerEntry"), pickers);
        tapExact(page, "部分可见");
        assertTrue(pickers.get(0).getHeight() > 0);
        tapExact(page, "不给谁看");
        // Picking the other option collapses the first entry to height 0 and opens the second.
        assertEquals(0, pickers.get(0).getHeight());
        assertTrue(pickers.get(1).getHeight() > 0);
        pickers.get(1).performClick();
        // First wait for the picker page to open, then for its list to load the friend's name.
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, FriendSelectPage.class) != null);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(AppLauncher.find(decor, FriendSelectPage.class), "cat"));
    }

    /** The post's auditor picks it (on another device): the square lists picked posts. */
    private static void pick(int auditor, long lego) throws Exception {
        AppLauncher.call("/group/lego/audit", new JSONObject().put("lego_id", lego).put("auditor_uid", auditor).put("state", "PICK").toString());
    }

    /** The user pulls the square down, as the refresh layout hears it. */
    private static void pull(View square) {
        WaUpdateAndFetchLayout<?> layout = AppLauncher.find(square, WaUpdateAndFetchLayout.class);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** Taps the avatar of the post's author in its card. */
    private static void tapAuthor(View page, String text) throws InterruptedException {
        WaGroupStreamCombinationCard card = card(page, text);
        AppLauncher.find(AppLauncher.find(card, GroupPostCardView.class), BorderImageView.class).performClick();
        AppLauncher.idleFor(1000);
    }

    /**
     * Gathers views of the type depth first. It stops descending at a match, so a match nested
     * inside another match is not gathered.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
