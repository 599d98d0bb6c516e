package cn.fenbedex.talkmoment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;
import unnamed.FansGroupMenuView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start against the stand-in server: from the splash the app creates its anonymous account
 * (user/init by the device's IMEI, then user/sync) and opens the home group page with the group
 * the server holds; the drawer opens on the menu's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String IMEI = "864321012345678";
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private String base;
    private WaMainActivity main;

    @After
    public void tearDown() {
        // Leaving through the app's own finish releases its managers for the tests after this one.
        AppLauncher.close(main);
    }

    @Test
    public void startsFromSplashIntoHomeGroupWithDrawer() throws Exception {
        base = AppLauncher.startServer();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);

        main = AppLauncher.launchHome();
        AppLauncher.idleUntil(() -> !AppPrefs.getToken().isEmpty());

        UserManager users = UserManager.getInstance();
        int uid = users.getUserId();
        assertNotEquals(0, uid);
        // The server keeps the account under the device: the same IMEI gets the same uid.
        assertEquals(uid, call("/user/init", "{\"imei\":\"" + IMEI + "\"}").getInt("result"));
        JSONObject stored = call("/user/sync?uid=" + uid, null).getJSONObject("result");
        assertEquals(stored.getString("token"), AppPrefs.getToken());
        assertEquals(uid, users.getUserInfo().getUid());
        assertFalse(users.isLogined());

        FansGroupMenuView home = main.getMainView();
        JSONObject group = call("/group/get?group=" + HOME_GROUP + "&uid=" + uid, null).getJSONObject("result");
        assertTrue(AppLauncher.showsText(home, group.getString("name")));
        assertTrue(AppLauncher.showsText(home, "成员  " + group.getInt("total")));

        // Not logged in: the home group is not joined and the user is asked to sign up.
        View decor = main.getWindow().getDecorView();
        assertTrue(AppLauncher.showsText(decor, "注册/登录"));
        assertFalse(group.getBoolean("joined"));
        main.onBackPressed();
        AppLauncher.idleFor(500);
        assertFalse(AppLauncher.showsText(decor, "注册/登录"));

        View page = AppLauncher.find(home, FansGroupMenuView.FansGroupPanel.class);
        assertEquals(0f, page.getTranslationX(), 0f);
        AppLauncher.openDrawer(main);
        assertTrue(page.getTranslationX() > 0);
        for (String entry : new String[]{"菜单", "任务中心", "抽奖中心", "我投稿的", "我赞过的", "我评论的", "我收藏的", "消息中心", "设置"}) {
            assertTrue(entry, AppLauncher.showsText(home, entry));
        }
        // Back closes the drawer again.
        main.onBackPressed();
        AppLauncher.idleFor(500);
        assertEquals(0f, page.getTranslationX(), 0f);
    }

    /** A request to the server straight from the test (POST when body is given). */
    private JSONObject call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
