/*
 * Checks the home drawer through the taps a user makes: the header, the lists of the user's own
 * posts, settings, and the message and task centres. setUp starts the server, launches home and
 * presses back once; each test then opens the drawer and reads the page on top of the PageStack
 * through topPage. A test creates the data it needs either through the UI, as the list test does
 * with its compose, like, comment and favourite, or directly with AppLauncher.call. Results are
 * checked against both the screen and the server, and call unwraps the server's result object.
 */
package cn.fenbedex.talkmoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.group.GroupPostActionBar;
import cn.fenbedex.talkmoment.group.GroupPostCardView;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.MyPostsView;
import cn.fenbedex.talkmoment.home.user.PostsListView;
import server.StandInServer;
import unnamed.FloatingIconButton;
import unnamed.IconButton;
import unnamed.InputDialog;
import unnamed.LoginView;
import unnamed.MinePageView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home drawer: the user header and the menu's entries, through the app's own taps. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * One account is shared by every test that logs in.
     */
    private static final String PHONE = "13800138001";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity launches, so home can load from it.
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.back(main);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** The page on top of the page stack. */
    private View topPage() {
        // Pages are stacked as children, so the last child is the top one; with an empty stack the
        // index is -1 and getChildAt returns null.
        ViewGroup stack = AppLauncher.find(decor, PageStack.class);
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    @Test
    public void headerAsksLoggedOutUserToLogIn() throws Exception {
        AppLauncher.openDrawer(main);
        MinePageView.UserHeaderView header = AppLauncher.find(main.getMainView(), MinePageView.UserHeaderView.class);
        // A logged-out header shows the tap-to-log-in prompt, and tapping it shows the login view.
        assertTrue(AppLauncher.showsText(header, "点击登录"));
        header.performClick();
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.find(decor, LoginView.class).isShown());
    }

    @Test
    public void myListsShowWhatIPostedLikedCommentedAndFavourited() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "我投稿的");
        // A logged-out user gets no MyPostsView; a login prompt shows instead.
        assertNull(AppLauncher.find(decor, MyPostsView.class));
        assertTrue(AppLauncher.showsText(decor, "注册/登录"));
        AppLauncher.back(main);
        AppLauncher.back(main);

        // Logged in, the user posts into the home group, likes the post, comments on it and favourites it.
        AppLauncher.logIn(main, PHONE);
        // The first compose tap offers to join the group; only after joining does the second tap
        // open the editor.
        FloatingIconButton compose = AppLauncher.find(decor, FloatingIconButton.class);
        compose.performClick();
        AppLauncher.idleFor(1000);
        AppLauncher.tapText(decor, "加入圈子");
        compose.performClick();
        AppLauncher.idleFor(1500);
        AppLauncher.findHint(decor, "说点什么吧...").setText("我的第一条帖子");
        AppLauncher.tapText(decor, "发布");
        AppLauncher.idleFor(2000);
        GroupPostActionBar actions = AppLauncher.find(decor, GroupPostActionBar.class);
        // The action row: heat, like, comment.
        ((ViewGroup) actions.getChildAt(0)).getChildAt(1).performClick();
        AppLauncher.idleFor(1000);
        // Comments through GroupPostJobsTest's helper on the card that holds the action row.
        GroupPostJobsTest.comment(main, main.getMainView(), (View) actions.getParent(), "我来评论");
        // The card's IconButton opens the menu that holds the favourite entry.
        AppLauncher.find(AppLauncher.find(decor, GroupPostCardView.class), IconButton.class).performClick();
        AppLauncher.idleFor(1000);
        AppLauncher.tapText(decor, "收藏");

        // Each pair is a drawer entry and the post text its page must show; the entry's name is
        // also the page title checked.
        String[][] lists = {{"我投稿的", "我的第一条帖子"}, {"我赞过的", "我的第一条帖子"}, {"我评论的", "我的第一条帖子"}, {"我收藏的", "我的第一条帖子"}};
        for (String[] list : lists) {
            AppLauncher.openDrawer(main);
            AppLauncher.tapText(decor, list[0]);
            AppLauncher.idleFor(1000);
            View page = topPage();
            // The entry name is the assertion message, so a failure names the list that broke.
            assertTrue(list[0], AppLauncher.showsText(page, list[0]));
            assertTrue(list[0], AppLauncher.showsText(page, list[1]));
            AppLauncher.back(main);
        }
    }

    @Test
    public void myPostsRefreshedShowEachPostOnce() throws Exception {
        AppLauncher.logIn(main, PHONE);
        int me = UserManager.getInstance().getUserId();
        AppLauncher.call("/group/join?group=" + GroupPageJobsTest.HOME_GROUP + "&uid=" + me, null);
        // The post is made straight on the server, so the list loads it on first opening.
        GroupPostJobsTest.post(me, GroupPageJobsTest.HOME_GROUP, "我的帖子");
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "我投稿的");
        AppLauncher.idleFor(1000);
        PostsListView posts = AppLauncher.find(topPage(), PostsListView.class);
        // The adapter size before refreshing; refreshing must replace the items, not append them
        // again, so the size stays the same.
        int shown = posts.getAdapter().size();
        assertTrue(shown > 0);
        posts.refresh();
        AppLauncher.idleFor(2000);
        assertEquals(shown, posts.getAdapter().size());
    }

    @Test
    public void settingsEditMyNameShownInHeader() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        View settings = topPage();
        assertTrue(AppLauncher.showsText(settings, "退出"));
        // The drawer's settings leave out the about, update and privacy rows.
        for (String row : new String[]{"关于聊点", "检查更新", "隐私设置"}) {
            assertFalse(row, AppLauncher.showsText(settings, row));
        }
        // Opens the profile page, where setName works.
        AppLauncher.tapText(settings, "个人资料");
        // A name needs two characters at least.
        setName("明");
        // A single-character name fails with a toast and leaves the server's name empty.
        assertEquals("保存失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("", call("/user/get?uid=" + UserManager.getInstance().getUserId()).getString("name"));
        setName("小明");
        assertEquals("小明", call("/user/get?uid=" + UserManager.getInstance().getUserId()).getString("name"));
        // Two back presses return from the profile and settings pages to home, where the header is
        // read.
        AppLauncher.back(main);
        AppLauncher.back(main);

        MinePageView.UserHeaderView header = AppLauncher.find(main.getMainView(), MinePageView.UserHeaderView.class);
        assertTrue(AppLauncher.showsText(header, "小明"));
        // The level badge (level 1 for a new user) and the bean balance the server holds.
        assertNotNull(((ImageView) header.getChildAt(1)).getDrawable());
        // The header's third child shows the bean total exactly as the server returns it, compared
        // as a string.
        String beans = String.valueOf(call("/points_center/user/bean/get?uid=" + UserManager.getInstance().getUserId()).getInt("total_bean"));
        assertEquals(beans, AppLauncher.find(header.getChildAt(2), TextView.class).getText().toString());
        // Logged in, the drawer's header no longer reacts to taps.
        assertFalse(header.isEnabled());
    }

    @Test
    public void messageAndTaskCentresOpen() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "消息中心");
        View messages = topPage();
        assertTrue(AppLauncher.showsText(messages, "消息中心"));
        // The message centre shows a card for posts, likes and comments.
        for (String card : new String[]{"投稿", "赞", "评论"}) {
            assertTrue(card, AppLauncher.showsText(messages, card));
        }
        AppLauncher.back(main);

        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "任务中心");
        View tasks = topPage();
        // The task centre opens on the user's bean page.
        assertTrue(AppLauncher.showsText(tasks, "我的聊豆"));
        // The drawer's task list leaves out the group tasks.
        for (String task : new String[]{"加入圈子", "圈子头像", "聊点体验官"}) {
            assertFalse(task, AppLauncher.showsText(tasks, task));
        }
    }

    /** Edits the name on the open profile page, as the user does. */
    private void setName(String name) throws InterruptedException {
        // Taps the nickname row, types into the InputDialog's EditText, and confirms; the caller
        // checks the toast or the server afterwards.
        AppLauncher.tapText(topPage(), "昵称");
        InputDialog dialog = AppLauncher.find(decor, InputDialog.class);
        AppLauncher.find(dialog, EditText.class).setText(name);
        AppLauncher.tapText(dialog, "确定");
    }

    /** The result of a request to the server straight from the test. */
    private static JSONObject call(String path) throws Exception {
        // Requests the path with no body and returns only its result object.
        return AppLauncher.call(path, null).getJSONObject("result");
    }
}
