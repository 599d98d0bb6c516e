/*
 * Checks jobs the app runs at start and while it runs: the update offer, the exit dialog, group
 * links, usage and device reports, network state and the mock command. Every test starts
 * StandInServer and prepares some state before launching home through AppLauncher: a published
 * version, the clipboard, another account, the device id, the network or a debug flag. Results are
 * read from texts on the decor view, the next started activity, what StandInServer recorded, and
 * AppPrefs, UserManager and FeatureSwitch. tearDown finishes the activity and clears
 * HttpClient.SERVER_PROPERTY, so no test inherits another's setting.
 */
package cn.fenbedex.talkmoment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;
import server.StandInServer;
import unnamed.AppEnvironment;
import unnamed.FeatureSwitch;
import unnamed.HttpClient;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own start-up jobs: update check, exit, links, usage and device reports, network state, mock commands. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The group id that the link tests put in their links.
     */
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;

    @After
    public void tearDown() {
        if (main != null && !main.isFinishing()) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    @Test
    public void offersNewerVersionAtStart() throws Exception {
        AppLauncher.startServer();
        // Publishes version 2 on the official channel with notes and a download link. The app
        // shows them in its update dialog at start, and confirming opens the link with
        // ACTION_VIEW.
        StandInServer.publishVersion("official", 2, "修复了一些问题", "http://download.example/app-2.apk");
        main = AppLauncher.launchHome();
        View decor = main.getWindow().getDecorView();
        assertTrue(AppLauncher.showsText(decor, "更新提示"));
        assertTrue(AppLauncher.showsText(decor, "修复了一些问题"));
        AppLauncher.tapText(decor, "确定");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.example/app-2.apk", view.getDataString());
    }

    @Test
    public void backOnHomeAsksBeforeExit() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        View decor = main.getWindow().getDecorView();
        // No newer version on the server: no update prompt, only the sign-up prompt.
        assertFalse(AppLauncher.showsText(decor, "更新提示"));
        // The first back closes the sign-up prompt, and the second asks before exit. "再逛逛"
        // dismisses the dialog and keeps the activity; "确定" finishes it.
        AppLauncher.back(main);
        AppLauncher.back(main);
        assertTrue(AppLauncher.showsText(decor, "确认退出吗？"));
        AppLauncher.tapText(decor, "再逛逛");
        assertFalse(AppLauncher.showsText(decor, "确认退出吗？"));
        assertFalse(main.isFinishing());
        AppLauncher.back(main);
        AppLauncher.tapText(decor, "确定");
        assertTrue(main.isFinishing());
    }

    @Test
    public void copiedOrOpenedLinkOpensItsGroup() throws Exception {
        AppLauncher.startServer();
        // A group link copied a minute ago opens the group at start, once.
        String copied = "talkmoment:?group=" + HOME_GROUP + "&time=" + (System.currentTimeMillis() - 60000);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", copied));
        main = AppLauncher.launchHome();
        View decor = main.getWindow().getDecorView();
        assertTrue(openedGroup(decor).isShown());
        AppLauncher.back(main);
        AppLauncher.back(main);
        assertNull(openedGroup(decor));
        // A second new intent with no link does not open the group again from the same clipboard
        // text, so a copied link opens it only once.
        main.onNewIntent(new Intent());
        AppLauncher.idleFor(1000);
        assertNull(openedGroup(decor));

        // A link opened from outside (the app is singleTask) opens its group.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("talkmoment://app.example?group=" + HOME_GROUP)));
        AppLauncher.idleFor(2000);
        FansGroupView2 page = openedGroup(decor);
        assertTrue(page.isShown());
        assertTrue(AppLauncher.showsText(page, "聊点"));
    }

    @Test
    public void loggingIntoAnotherAccountRestartsAndReintroduces() throws Exception {
        AppLauncher.startServer();
        // The phone's account was registered on another device.
        int other = AppLauncher.registerOther("860000000000002", "13700000002");

        main = AppLauncher.launchHome();
        View decor = main.getWindow().getDecorView();
        AppLauncher.back(main);
        assertNotEquals(other, UserManager.getInstance().getUserId());
        AppLauncher.logIn(main, "13700000002");
        assertEquals(other, UserManager.getInstance().getUserId());
        assertTrue(AppLauncher.showsText(decor, "检测到账号变化，请重启应用"));
        AppLauncher.tapText(decor, "确定");
        // The account switch finishes this activity and starts the splash. The next launch greets
        // the user again and keeps the other account.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        main = AppLauncher.launchHome();
        AppLauncher.idleFor(2000);
        assertTrue(AppLauncher.showsText(main.getWindow().getDecorView(), "我们重新认识下吧~"));
        assertTrue(UserManager.getInstance().isLogined());
        assertEquals(other, UserManager.getInstance().getUserId());
    }

    /** The group page opened over the home page, or null. */
    private static FansGroupView2 openedGroup(View decor) {
        // Looks for a group page inside the page stack; the tests expect null when none is open.
        return AppLauncher.find(AppLauncher.find(decor, PageStack.class), FansGroupView2.class);
    }

    @Test
    public void reportsUsageTime() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        int uid = UserManager.getInstance().getUserId();
        // Launch sends one activation report carrying the user's id. Pausing the main controller
        // then sends one usage-length report whose end time is not before its start time.
        List<JSONObject> starts = StandInServer.stats("/stats/post/user/activate/time");
        assertEquals(1, starts.size());
        assertEquals(uid, starts.get(0).getInt("uid"));
        AppLauncher.mainController.pause();
        AppLauncher.idleFor(500);
        List<JSONObject> lengths = StandInServer.stats("/stats/post/user/time/length");
        assertEquals(1, lengths.size());
        assertTrue(lengths.get(0).getLong("end_time") >= lengths.get(0).getLong("start_time"));
    }

    @Test
    public void reportsDeviceSealedAndSigned() throws Exception {
        AppLauncher.startServer();
        // Set before launch so the device report carries it. AppPrefs then records the report as
        // done, and the server's stored entry has this id and the build model.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        main = AppLauncher.launchHome();
        // The stand-in opened the sealed report and checked its sign before it kept it.
        assertTrue(AppPrefs.isDidReportInfo());
        JSONObject device = StandInServer.deviceInfo(UserManager.getInstance().getUserId());
        assertEquals("a1b2c3d4e5f60708", device.getString("android_id"));
        assertEquals(Build.MODEL, device.getString("model"));
    }

    @Test
    public void networkChangeSetsTrafficFlag() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A connected mobile network followed by a connectivity broadcast sets the traffic flag
        // and turns autoplay off. A Wi-Fi network clears the traffic flag.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLauncher.idleFor(100);
        assertTrue(FeatureSwitch.getInstance().isTrafficNetwork());
        assertFalse(FeatureSwitch.getInstance().isAutoPlayEnabled());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppLauncher.idleFor(100);
        assertFalse(FeatureSwitch.getInstance().isTrafficNetwork());
    }

    @Test
    public void mockCommandSwitchesUserOnlyWithPassword() throws Exception {
        AppLauncher.startServer();
        int other = AppLauncher.registerOther("860000000000003", "13700000003");
        // A debuggable install (a developer's build); the password is still asked.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        main = AppLauncher.launchHome();
        int own = UserManager.getInstance().getUserId();
        try {
            // The base command: type "mock", command "user", target uid and token. Each call
            // copies it and adds a password.
            Intent mock = new Intent().setType("mock").putExtra("cmd", "user").putExtra("uid", other).putExtra("token", "t");
            main.onNewIntent(new Intent(mock).putExtra("password", "123456"));
            AppLauncher.idleFor(500);
            // With the wrong password the user stays the same and no success toast appears.
            assertEquals(own, UserManager.getInstance().getUserId());
            assertNotEquals("切换成功", ShadowToast.getTextOfLatestToast());

            main.onNewIntent(new Intent(mock).putExtra("password", "508508508"));
            AppLauncher.idleFor(500);
            assertEquals("切换成功", ShadowToast.getTextOfLatestToast());
            assertEquals(other, UserManager.getInstance().getUserId());
            // The switch is also written to AppPrefs, so it outlasts the activity.
            assertEquals(other, AppPrefs.getUid());
        } finally {
            // The switch is kept across restarts, as a developer wants; the tests after this one start as their own device.
            AppEnvironment.getInstance().setDebugUid(0);
        }
    }
}
