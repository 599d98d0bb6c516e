/*
 * Drives the settings pages through the running home activity in native graphics mode, with a
 * server started before each launch. The tests open pages from the drawer's settings or from a
 * detached MyProfileView's settings icon. topPage unwraps the newest SlideViewPager on the
 * PageStack, and each step taps on the page the previous one opened. Results are checked in the
 * stack's child count, FeatureSwitch, started intents, toasts, and user fields read back from the
 * server through stored. tearDown finishes the activity if it is still running and clears the
 * HttpClient server property.
 */
package cn.fenbedex.talkmoment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.danmu.ViewFinder;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.SlideViewPager;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.TopicSelectView;
import cn.fenbedex.talkmoment.home.user.AboutView;
import cn.fenbedex.talkmoment.home.user.PrivacySettingView;
import cn.fenbedex.talkmoment.home.user.ProfileEditView;
import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.home.user.WaOccupationPickView;
import cn.fenbedex.talkmoment.widget.CircleBorderImageView;
import server.StandInServer;
import unnamed.FeatureSwitch;
import unnamed.HttpClient;
import unnamed.MinePageView;
import unnamed.MoreHeaderView;
import unnamed.MyProfileView;
import unnamed.UserManager;
import unnamed.WebPageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and their rows (the drawer's and the full page "我的"'s settings icon opens), the
 * profile's interest and career pickers, and the page stack they slide in on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    private static final String PHONE = "13700137001";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is launched, so it is already up when the home
        // page starts.
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.back(main);
    }

    @After
    public void tearDown() {
        // releasesTheDrawersImagesOnExit leaves the activity already finishing, so finish is
        // skipped there.
        if (main != null && !main.isFinishing()) {
            main.finish();
        }
        // Clears the system property so no later test inherits this run's server setting.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /**
     * Looked up afresh from the decor view on every call, so it reflects pages added or removed
     * since the last call.
     */
    private PageStack stack() {
        return AppLauncher.find(decor, PageStack.class);
    }

    /** The page on top of the page stack. */
    private View topPage() {
        // The last child is the newest page, and each child is a SlideViewPager wrapping it; a
        // child of any other type makes the cast throw ClassCastException.
        return ((SlideViewPager) stack().getChildAt(stack().getChildCount() - 1)).getContentView();
    }

    /**
     * The full settings, as the page "我的" opens them with its settings icon (the drawer, the one
     * place that builds that page, removes the icon and opens its own settings).
     */
    private SettingsView openFullSettings() throws InterruptedException {
        MyProfileView mine = new MyProfileView(main);
        // The view is never attached; only its header's icon is clicked, and that click pushes
        // SettingsView onto the activity's page stack.
        AppLauncher.find(AppLauncher.find(mine, MoreHeaderView.class), ImageView.class).performClick();
        // The one-second idle lets the new page slide in before topPage reads it; the cast fails
        // if anything other than SettingsView ends up on top.
        AppLauncher.idleFor(1000);
        return (SettingsView) topPage();
    }

    /** The drawer's settings, then its 个人资料 row, then the row of that page. */
    private void openProfileRow(String row) throws InterruptedException {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        AppLauncher.tapText(topPage(), "个人资料");
        AppLauncher.tapText(AppLauncher.find(decor, ProfileEditView.class), row);
    }

    /**
     * Returns the first switch row on the page whose subtree shows the label; when none does, the
     * AssertionError names the missing label.
     */
    private static SwitchItemView switchRow(View page, String label) {
        for (View row : ViewFinder.findAll(page, SwitchItemView.class)) {
            if (AppLauncher.showsText(row, label)) {
                return (SwitchItemView) row;
            }
        }
        throw new AssertionError("no switch: " + label);
    }

    /** A field of the user as the server holds it. */
    private static Object stored(String field) {
        // opt gives null for an absent field, so callers can wait for != null; checked exceptions
        // become AssertionError so this can be called inside idleUntil conditions.
        try {
            return AppLauncher.call("/user/get?uid=" + UserManager.getInstance().getUserId(), null)
                    .getJSONObject("result").opt(field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pagesSlideInAndCloseByBackOrSwipe() throws Exception {
        AppLauncher.logIn(main, PHONE);
        // The child count before settings opens, which is also the index the settings pager takes.
        int under = stack().getChildCount();
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        SlideViewPager pager = (SlideViewPager) stack().getChildAt(under);
        assertEquals(1, pager.getCurrentItem());
        // Fully slid in means item 1 with scrollX equal to one page width, e.g. a 480 px pager at
        // scrollX 480.
        assertEquals(0, pager.getScrollX() - pager.getWidth());
        AppLauncher.back(main);
        assertEquals(under, stack().getChildCount());

        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        assertEquals(under + 1, stack().getChildCount());
        // A swipe to the right across the page closes it.
        long down = SystemClock.uptimeMillis();
        int y = decor.getHeight() / 2;
        int width = decor.getWidth();
        // The swipe starts at a tenth of the width and makes eight moves of a tenth, 16 ms apart,
        // then lifts at nine tenths. For a width of 480 the finger goes down at 48, moves through
        // 96 to 432, and lifts at 432.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width / 10, y, 0));
        for (int step = 1; step <= 8; step++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, width / 10 + step * width / 10, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 9 * 16, MotionEvent.ACTION_UP, width * 9 / 10, y, 0));
        // The idle lets the closing slide finish before the child count is read.
        AppLauncher.idleFor(1500);
        assertEquals(under, stack().getChildCount());
    }

    @Test
    public void releasesTheDrawersImagesOnExit() throws Exception {
        MinePageView.UserHeaderView header = AppLauncher.find(main.getMainView(), MinePageView.UserHeaderView.class);
        CircleBorderImageView avatar = AppLauncher.find(header, CircleBorderImageView.class);
        // A non-null drawable here shows the avatar was loaded, so the null check after exit is
        // meaningful.
        assertNotNull(avatar.getDrawable());
        // The user leaves the app with back.
        AppLauncher.back(main);
        // Back on home asks for confirmation, and only 确定 finishes the activity.
        AppLauncher.tapText(decor, "确定");
        assertTrue(main.isFinishing());
        assertNull(avatar.getDrawable());
    }

    @Test
    public void fullSettingsOfferAboutPageButNoVersionSwitch() throws Exception {
        AppLauncher.logIn(main, PHONE);
        SettingsView settings = openFullSettings();
        assertTrue(AppLauncher.showsText(settings, "检查更新"));
        // The switch to the other version shows only in that version, which the passphrase selects.
        assertFalse(AppLauncher.showsText(settings, "切换到聊点版本"));
        AppLauncher.tapText(settings, "关于聊点");
        // Tapping the row pushes AboutView as the new top page.
        AboutView about = (AboutView) topPage();
        assertTrue(AppLauncher.showsText(about, "版本V"));
        AppLauncher.tapText(about, "用户协议");
        WebPageView web = (WebPageView) topPage();
        // Only the end of the loaded URL is compared.
        assertTrue(shadowOf(web.getWebView()).getLastLoadedUrl().endsWith("/clause/userAgreement.html"));
    }

    @Test
    public void privacyRowOpensPrivacySettings() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.tapText(openFullSettings(), "隐私设置");
        PrivacySettingView privacy = (PrivacySettingView) topPage();
        assertTrue(AppLauncher.showsText(privacy, "允许他人查看我的好友"));
    }

    @Test
    public void checksForUpdateOnFirstTap() throws Exception {
        AppLauncher.logIn(main, PHONE);
        // With no version published, the check answers with the no-update toast.
        AppLauncher.tapText(openFullSettings(), "检查更新");
        AppLauncher.idleUntil(() -> "暂无更新，谢谢关注！".equals(ShadowToast.getTextOfLatestToast()));
        // Back closes this settings page, so the second openFullSettings builds a fresh one.
        AppLauncher.back(main);

        // Once version 2 is published for the official channel, the next check shows the update
        // dialog with its text. Confirming it starts an ACTION_VIEW intent for the published
        // download URL.
        StandInServer.publishVersion("official", 2, "新的版本", "http://download.example/app-2.apk");
        AppLauncher.tapText(openFullSettings(), "检查更新");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "更新提示"));
        assertTrue(AppLauncher.showsText(decor, "新的版本"));
        AppLauncher.tapText(decor, "确定");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.example/app-2.apk", view.getDataString());
    }

    @Test
    public void dataSaverAndDanmakuStayAsSet() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        // Data saver starts off and danmaku on; the user turns both the other way.
        switchRow(topPage(), "省流模式").getSwitch().performClick();
        switchRow(topPage(), "弹幕功能").getSwitch().performClick();
        AppLauncher.back(main);
        // After back, the FeatureSwitch singleton already holds the flipped values.
        assertTrue(FeatureSwitch.getInstance().isDataSaverEnabled());
        assertFalse(FeatureSwitch.getInstance().isDanmakuEnabled());

        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        // The reopened page shows each switch as it was left, not as its default.
        assertTrue(switchRow(topPage(), "省流模式").getSwitch().isChecked());
        assertFalse(switchRow(topPage(), "弹幕功能").getSwitch().isChecked());
    }

    @Test
    public void notificationRowOpensTheSystemSettings() throws Exception {
        AppLauncher.logIn(main, PHONE);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications reported off, the row opens the system's app notification settings
        // for this package.
        shadowOf(notifications).setNotificationsEnabled(false);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        AppLauncher.tapText(topPage(), "开启消息通知");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(main.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Back from the system page with notifications on, the row confirms.
        shadowOf(notifications).setNotificationsEnabled(true);
        // A second tap, now with notifications on, shows the success toast and starts no settings
        // page.
        AppLauncher.tapText(topPage(), "开启消息通知");
        assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picksInterestsFromTheProfile() throws Exception {
        // addTopic returns the id the server gives each topic; only football and rock are tapped
        // later.
        long football = StandInServer.addTopic("体育", "足球");
        StandInServer.addTopic("体育", "篮球");
        long rock = StandInServer.addTopic("音乐", "摇滚");
        AppLauncher.logIn(main, PHONE);
        openProfileRow("兴趣");
        // Waiting for a topic of the last category means the whole list has loaded before the
        // taps.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "摇滚"));
        TopicSelectView topics = (TopicSelectView) topPage();
        assertTrue(AppLauncher.showsText(topics, "音乐"));
        AppLauncher.tapText(topics, "足球");
        AppLauncher.tapText(topics, "摇滚");
        AppLauncher.tapText(topics, "完成");
        AppLauncher.idleUntil(() -> stored("taste") != null);
        // The stored taste lists the ids of the two tapped topics; e.g. if addTopic had returned 5
        // and 7, it would read [5,7].
        assertEquals("[" + football + "," + rock + "]", stored("taste").toString());
    }

    @Test
    public void picksCareerFromTheProfile() throws Exception {
        StandInServer.addCareer("程序员", "IT");
        long teacher = StandInServer.addCareer("教师", "教育");
        AppLauncher.logIn(main, PHONE);
        openProfileRow("职业");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "教师"));
        assertTrue(topPage() instanceof WaOccupationPickView);
        AppLauncher.tapText(topPage(), "教师");
        // Picking a career closes the picker back to ProfileEditView, which then shows the chosen
        // name.
        AppLauncher.idleUntil(() -> topPage() instanceof ProfileEditView);
        assertTrue(AppLauncher.showsText(topPage(), "教师"));
        // The JSON number may come back as Integer or Long, so it is read through Number before
        // being compared with the returned id.
        assertEquals(teacher, ((Number) stored("career_id")).longValue());
    }
}
