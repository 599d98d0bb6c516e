/*
 * Drives the account flows through the app's own activity and forms with Robolectric, against
 * StandInServer. Before each test, setUp starts the server and launches home with the sign-up
 * prompt closed. Helpers log out through the drawer's settings, open the login form through
 * UserManager.showLogin, and submit a form by clicking its last child and waiting. SMS codes are
 * read back from StandInServer.sentCode once polling sees them. Results are checked through
 * toasts, UserManager state and which pages remain in the decor view.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.wxapi.WXEntryActivity;
import server.StandInServer;
import unnamed.BasicView;
import unnamed.BindPageView;
import unnamed.FloatingIconButton;
import unnamed.ForgotPasswordView;
import unnamed.HttpClient;
import unnamed.LoginView;
import unnamed.RegisterView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, password reset and logout: through the app's own forms against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The phone number every test here registers or logs in with.
     */
    private static final String PHONE = "13800138000";
    /** The password AppLauncher.logIn registers a new phone with. */
    private static final String PASSWORD = "Passw0rd00";

    /**
     * Replaced whenever the app is relaunched; decor must be refreshed with it, since lookups and
     * taps search decor.
     */
    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        start();
    }

    @After
    public void tearDown() {
        // A test that logged out or restarted may already have finished this activity.
        if (main != null && !main.isFinishing()) {
            main.finish();
        }
        // Clears HttpClient.SERVER_PROPERTY so the setting does not carry into the next test in
        // the same JVM.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** Starts the app from its launcher and closes the sign-up prompt a logged-out user gets. */
    private void start() throws Exception {
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        // A logged-out start shows the sign-up prompt; back closes it so later taps reach the home
        // page.
        AppLauncher.back(main);
    }

    /** Logs out through the drawer's settings, as the user does; the app restarts from its splash. */
    private void logOut() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "设置");
        AppLauncher.tapText(decor, "退出");
        AppLauncher.tapText(decor, "退出登录");
        // Logging out restarts the app from its splash and finishes this activity. start() then
        // launches home again, as a new session.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        start();
    }

    /** The login prompt's page, as every login gate opens it. */
    private BasicView openLoginForm() throws Exception {
        UserManager.getInstance().showLogin();
        // Waits 300 ms for the prompt to show before its entry text is tapped.
        AppLauncher.idleFor(300);
        AppLauncher.tapText(decor, "注册/登录");
        return AppLauncher.find(decor, LoginView.class).getBasicView();
    }

    private static void submit(BasicView form) throws InterruptedException {
        // Relies on the form's last child being its submit button. The 1 s idle leaves time for
        // the server round trip and the toast.
        form.getChildAt(form.getChildCount() - 1).performClick();
        AppLauncher.idleFor(1000);
    }

    @Test
    public void registersThenLogsInBySmsCode() throws Exception {
        UserManager users = UserManager.getInstance();
        // A logged-out device already has a user id; logging in with a new phone gives that same
        // account the phone instead of a new one.
        int uid = users.getUserId();
        assertFalse(users.isLogined());
        AppLauncher.logIn(main, PHONE);
        assertTrue(users.isLogined());
        // The device's account is the one registered, and it now has the phone.
        assertEquals(uid, users.getUserId());
        assertEquals(PHONE, users.getUserInfo().getPhone());

        logOut();
        assertFalse(users.isLogined());
        // Logging out keeps the device's account id.
        assertEquals(uid, users.getUserId());
        // Settings built for a logged-out user (as UserManager.openUserPage builds them) offer 登录.
        AppController.getInstance().showPage(new SettingsView(main));
        AppLauncher.idleFor(1000);
        AppLauncher.tapText(decor, "登录");
        assertTrue(AppLauncher.showsText(decor, "注册/登录"));
        AppLauncher.back(main);
        AppLauncher.back(main);
        AppLauncher.logIn(main, PHONE);
        assertTrue(users.isLogined());
        assertEquals(uid, users.getUserId());
    }

    @Test
    public void logsInByPasswordAndResetsIt() throws Exception {
        AppLauncher.logIn(main, PHONE);
        logOut();
        BasicView form = openLoginForm();
        AppLauncher.findHint(form, "请输入手机号").setText(PHONE);
        // A wrong password is refused with a toast and nobody is logged in.
        AppLauncher.findHint(form, "请输入密码").setText("Wrong0pass");
        submit(form);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isLogined());

        AppLauncher.tapText(decor, "忘记密码");
        BasicView reset = AppLauncher.find(AppLauncher.find(decor, ForgotPasswordView.class), BasicView.class);
        AppLauncher.findHint(reset, "请输入手机号").setText(PHONE);
        AppLauncher.tapText(reset, "获取验证码");
        // The code request is asynchronous; the server records the sent code, which is then typed
        // into the form.
        AppLauncher.idleUntil(() -> StandInServer.sentCode(PHONE) != null);
        AppLauncher.findHint(reset, "请输入验证码").setText(StandInServer.sentCode(PHONE));
        AppLauncher.findHint(reset, "请输入新密码").setText("NewPassw0rd");
        submit(reset);
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());
        // A successful reset closes its page and leaves the login form, so form can be used again
        // below.
        assertNull(AppLauncher.find(decor, ForgotPasswordView.class));

        // The old password, which logIn registered with, no longer works after the reset; the new
        // one does.
        AppLauncher.findHint(form, "请输入密码").setText(PASSWORD);
        submit(form);
        assertFalse(UserManager.getInstance().isLogined());
        AppLauncher.findHint(form, "请输入密码").setText("NewPassw0rd");
        submit(form);
        assertTrue(UserManager.getInstance().isLogined());
    }

    @Test
    public void registerNeedsStrongPasswordAndTheSentCode() throws Exception {
        openLoginForm();
        AppLauncher.tapText(decor, "注册用户");
        BasicView form = AppLauncher.find(AppLauncher.find(decor, RegisterView.class), BasicView.class);
        AppLauncher.findHint(form, "请输入手机号").setText(PHONE);
        AppLauncher.tapText(form, "获取验证码");
        AppLauncher.idleUntil(() -> StandInServer.sentCode(PHONE) != null);
        String code = StandInServer.sentCode(PHONE);
        // A code sure to differ from the sent one: "000001" when the sent code is "000000", else
        // "000000".
        AppLauncher.findHint(form, "请输入验证码").setText(code.equals("000000") ? "000001" : "000000");
        // Has no capital letter, so it is refused with the password-strength toast before the code
        // is looked at.
        AppLauncher.findHint(form, "请输入密码").setText("password1");
        submit(form);
        assertEquals("密码中必须有大小写字母和数字", ShadowToast.getTextOfLatestToast());
        AppLauncher.findHint(form, "请输入密码").setText(PASSWORD);
        submit(form);
        // A strong password with the wrong code is refused by the code check.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isLogined());
        AppLauncher.findHint(form, "请输入验证码").setText(code);
        submit(form);
        assertTrue(UserManager.getInstance().isLogined());
        // The account pages close and the new user is asked to complete the profile.
        assertNull(AppLauncher.find(decor, RegisterView.class));
        assertTrue(AppLauncher.showsText(decor, "完善个人资料"));
    }

    @Test
    public void lostTokenAsksToLogInAgainOnceHomeIsUp() throws Exception {
        AppLauncher.logIn(main, PHONE);
        // The stored token is lost; the user leaves the app and starts it again.
        AppPrefs.setToken("");
        main.finish();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        assertTrue(AppLauncher.showsText(decor, "登录信息过期，请重新登录"));
        AppLauncher.tapText(decor, "确定");
        assertTrue(AppLauncher.find(decor, LoginView.class).isShown());
    }

    @Test
    public void cancelledWeChatSignInLogsNoOneIn() throws Exception {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "wechat-code-1";
        // The answer carries a code, but the cancel error code must stop the sign-in, so the
        // third-party login endpoint is never called.
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        // Starts WXEntryActivity as WeChat would, with the answer in its extras.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(main, WXEntryActivity.class).putExtras(extras)).setup();
        AppLauncher.idleFor(2000);
        assertEquals(0, StandInServer.requests("/user/third/party/login"));
    }

    @Test
    public void bindsAPhoneToAWeChatAccount() throws Exception {
        // WeChat answers the sign-in the user agreed to there; the account is a new one, and the
        // app restarts into it.
        SendAuth.Resp answer = new SendAuth.Resp();
        // errCode keeps its default of 0, BaseResp.ErrCode.ERR_OK, so this is an accepted sign-in.
        answer.code = "wechat-code-1";
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(main, WXEntryActivity.class).putExtras(extras)).setup();
        // The WeChat account maps to a user other than the device's, so the app asks for a
        // restart; confirming it and relaunching brings home up logged in without a bound phone.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "检测到账号变化，请重启应用"));
        AppLauncher.tapText(decor, "确定");
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        UserManager users = UserManager.getInstance();
        assertTrue(users.isLogined());
        assertFalse(users.isPhoneBound());

        // Posting to the group needs a bound phone: the post button opens the bind page.
        AppLauncher.find(decor, FloatingIconButton.class).performClick();
        AppLauncher.idleFor(1000);
        BasicView form = AppLauncher.find(AppLauncher.find(decor, BindPageView.class), BasicView.class);
        AppLauncher.findHint(form, "请输入手机号").setText(PHONE);
        AppLauncher.tapText(form, "获取验证码");
        AppLauncher.idleUntil(() -> StandInServer.sentCode(PHONE) != null);
        AppLauncher.findHint(form, "请输入验证码").setText(StandInServer.sentCode(PHONE));
        submit(form);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertNull(AppLauncher.find(decor, BindPageView.class));
        assertTrue(users.isPhoneBound());
        // Checks the binding on the server side too, through the user sync endpoint.
        assertEquals(PHONE, AppLauncher.call("/user/sync?uid=" + users.getUserId(), null).getJSONObject("result").getString("phone"));
    }
}
