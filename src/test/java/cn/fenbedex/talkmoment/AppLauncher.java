package cn.fenbedex.talkmoment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import cn.fenbedex.talkmoment.card_feature.talk.TalkDispatcher;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.LabSocket;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;
import unnamed.BasicView;
import unnamed.EventBus;
import unnamed.FansGroupActionBar;
import unnamed.FansGroupMenuView;
import unnamed.HttpClient;
import unnamed.LoginView;
import unnamed.OnSafeClickListener;
import unnamed.RegisterView;
import unnamed.StartupTasks;
import unnamed.StringUtils;
import unnamed.UserInfoLoader;
import unnamed.UserManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, under Robolectric: the manifest's launcher activity (the splash),
 * after its two seconds the main activity, against the stand-in server (started here unless
 * -Dtalkmoment.server names a running one). Closes the sign-up prompt a new user gets, prints the
 * view tree of the home group page and saves it as target/launch.png, then opens the drawer and
 * saves target/launch-drawer.png.
 * Not matched by surefire's default includes; run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Server: " + startServer());
        WaMainActivity main = launchHome();
        View decor = main.getWindow().getDecorView();
        if (showsText(decor, "注册/登录")) {
            // A user who is not logged in is asked to sign up; back closes the prompt.
            System.out.println("Sign-up prompt shown (注册/登录); closing it with back");
            main.onBackPressed();
            idleFor(500);
        }
        dump(decor, "");
        screenshot(decor, "target/launch.png");

        openDrawer(main);
        dump(decor, "");
        screenshot(decor, "target/launch-drawer.png");
    }

    /**
     * The stand-in server's URL, set as the app's server; unless one is given, the server started
     * by the first test, emptied for each next one (its port stays: the app's room socket lives on
     * from test to test, as in one process, and reconnects to the address it has).
     */
    static String startServer() {
        String base = System.getProperty(HttpClient.SERVER_PROPERTY);
        if (base == null) {
            base = StandInServer.reset();
            if (base == null) {
                base = StandInServer.start(0);
            }
            System.setProperty(HttpClient.SERVER_PROPERTY, base);
        }
        return base;
    }

    /**
     * Robolectric's ViewAnimator divides by its child count; as on a device, an empty one (the
     * lottery's winners ticker before any draw) stays as it is when told to show the next child.
     * Tests that stay on the lottery page name it in @Config(shadows = ...).
     */
    @Implements(ViewAnimator.class)
    public static class FlipperShadow extends ShadowViewAnimator {
        @Implementation
        protected void showNext() {
            if (((ViewGroup) realView).getChildCount() > 0) {
                super.showNext();
            }
        }
    }

    /**
     * Another phone's socket.io connection to the stand-in server, over a WebSocket: its own, as
     * socket.io-client would reuse the connection an earlier test closed, and reopened it loses packets.
     */
    static Socket otherPhoneSocket() throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{WebSocket.NAME};
        return IO.socket(System.getProperty(HttpClient.SERVER_PROPERTY), options);
    }

    /**
     * A request to the stand-in server straight from the test, as another device or the team's
     * own tools would send it (POST when body is given); the reply as JSON.
     */
    static JSONObject call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(HttpClient.SERVER_PROPERTY) + path).openConnection();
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

    /**
     * Another person's account, made as their own phone would make it: a device account, a code
     * sent to the phone and the registration with it. Returns the new user's uid.
     */
    static int registerOther(String imei, String phone) throws Exception {
        int uid = call("/user/init", "{\"imei\":\"" + imei + "\"}").getInt("result");
        call("/user/vcode/get", "{\"phone\":\"" + phone + "\",\"action\":\"register\"}");
        return call("/user/app/register", "{\"uid\":" + uid + ",\"phone\":\"" + phone + "\",\"password\":\"Passw0rd1\",\"captcha\":\""
                + StandInServer.sentCode(phone) + "\"}").getJSONObject("result").getInt("uid");
    }

    /**
     * Launches the manifest's launcher activity, allows the permission it asks for as the user
     * would, waits out the splash, opens the activity it starts and waits until the home group
     * page shows the group from the server.
     */
    static WaMainActivity launchHome() throws Exception {
        screen = null;
        frame = null;
        // As in a new process, the tap and swipe guards start unarmed: Robolectric keeps static
        // fields between the tests of a class while it restarts the clock.
        for (String guard : new String[]{"lastClickTime", "lastRowClickTime", "lastSwipeTime", "lastPageScrollTime"}) {
            Field field = StringUtils.class.getDeclaredField(guard);
            field.setAccessible(true);
            field.setLong(null, -1);
        }
        ReflectionHelpers.setStaticField(OnSafeClickListener.class, "sharedLastClick", 0L);
        // The start-up work (preferences, storage, the database) runs again in the test's own
        // folders, and the app knows no rooms yet: the stand-in gives the same user ids in each test.
        ReflectionHelpers.setStaticField(StartupTasks.class, "done", false);
        TalkManager.getInstance().reset();
        // No user's profile is awaited yet: one an earlier test asked for had its answer dropped with
        // that test's main looper, and its key would wait on it for good.
        ReflectionHelpers.setStaticField(UserInfoLoader.class, "instance", null);
        // The phone's telephony service is the test's own, asked for anew.
        DeviceInfo.telephonyManager = null;
        // Its room socket comes up anew, with no user registered on it yet.
        LabSocket labSocket = ReflectionHelpers.getField(LabManager.getInstance(), "socket");
        // The room lists of earlier tests hear no more messages: the app drops them with its process.
        List<Map.Entry<String, EventBus.Listener>> heard = ReflectionHelpers.getField(labSocket.getClient(), "listeners");
        for (Map.Entry<String, EventBus.Listener> entry : new ArrayList<>(heard)) {
            if (entry.getValue().getClass().getEnclosingClass() == TalkDispatcher.class) {
                labSocket.getClient().off(entry.getKey(), entry.getValue());
            }
        }
        labSocket.getClient().disconnect();
        ReflectionHelpers.setField(labSocket, "connected", false);
        ReflectionHelpers.setField(labSocket, "pendingEnterData", null);
        labSocket.getClient().connect();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();

        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        // The splash finishes once it has started the next activity (besides the permission request).
        idleUntil(() -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        while (next.getComponent() == null) {
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        ActivityController<? extends WaMainActivity> main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(WaMainActivity.class), next).setup();
        splash.pause().stop().destroy();
        mainController = main;

        screen = main.get().getWindow().getDecorView();
        FansGroupMenuView home = main.get().getMainView();
        idleUntil(() -> find(home, FansGroupActionBar.class) != null);
        // Lets the page's lists and images arrive.
        idleFor(2000);
        return main.get();
    }

    /**
     * Picks the only picture of the phone's gallery in the picker a view started with this intent
     * (the app's WaPictureSelectActivity, then its grid), as the user taps it; the picker, done.
     */
    static WaPictureSelectActivity pickPicture(Intent selectIntent, int color) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gallery = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        gallery.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(gallery, "photo.png"))) {
            out.write(HostChatFixture.picture(color));
        }
        // The user let the app read the gallery before.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WaPictureSelectActivity select = Robolectric.buildActivity(WaPictureSelectActivity.class, selectIntent).setup().get();
        ShadowActivity.IntentForResult gridIntent = shadowOf(select).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gridIntent.intent).setup().get();
        find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        if (!grid.isFinishing()) {
            // Picking several, the user says when done.
            tapText(grid.getWindow().getDecorView(), "完成(1/");
        }
        shadowOf(select).receiveResult(gridIntent.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        idleFor(1000);
        return select;
    }

    /**
     * A test's start: the stand-in emptied, the app launched to its home page, and the sign-up
     * prompt a new user is asked first closed with back.
     */
    static WaMainActivity openHome() throws Exception {
        startServer();
        WaMainActivity main = launchHome();
        main.onBackPressed();
        idleFor(500);
        return main;
    }

    /** A test's end: its main activity finished and the stand-in's address forgotten. */
    static void close(Activity main) {
        if (main != null) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** Taps the home page's menu button, as the user opens the drawer. */
    static void openDrawer(WaMainActivity main) throws InterruptedException {
        find(main.getMainView(), FansGroupActionBar.class).leftButton.performClick();
        idleFor(1000);
    }

    /**
     * Logs in as a user does: the login prompt (as every login gate opens it), its "注册/登录"
     * button, the login page in SMS-code mode, a code asked of the server and typed in. A phone
     * the server does not know yet is first registered through the page's "注册用户" link.
     */
    static void logIn(WaMainActivity main, String phone) throws InterruptedException {
        View decor = main.getWindow().getDecorView();
        UserManager.getInstance().showLogin();
        idleFor(300);
        findText(decor, "注册/登录").performClick();
        idleUntil(() -> find(decor, LoginView.class) != null);
        idleFor(300);
        BasicView form = find(decor, LoginView.class).getBasicView();
        findText(form, "验证码登录").performClick();
        findHint(form, "请输入手机号").setText(phone);
        if (!askCode(form, phone)) {
            findText(decor, "注册用户").performClick();
            idleUntil(() -> find(decor, RegisterView.class) != null);
            idleFor(300);
            form = find(find(decor, RegisterView.class), BasicView.class);
            findHint(form, "请输入密码").setText("Passw0rd" + phone.substring(phone.length() - 2));
            askCode(form, phone);
        }
        findHint(form, "请输入验证码").setText(StandInServer.sentCode(phone));
        // The submit button is the form's last view; its title says the same.
        form.getChildAt(form.getChildCount() - 1).performClick();
        idleUntil(() -> UserManager.getInstance().isLogined());
        idleFor(500);
        if (showsText(decor, "完善个人资料")) {
            // The profile page a new login opens; the user closes it.
            back(main);
        }
    }

    /** Logs in as {@link #logIn} does, then waits until the phone is online for the user's messages. */
    static void logInOnline(WaMainActivity main, String phone) throws InterruptedException {
        logIn(main, phone);
        idleUntil(() -> StandInServer.online(UserManager.getInstance().getUserId()));
    }

    /** Taps the form's "获取验证码"; true once the server has sent a code, false when it refused. */
    private static boolean askCode(BasicView form, String phone) throws InterruptedException {
        TextView button = findText(form, "获取验证码");
        button.performClick();
        idleUntil(() -> StandInServer.sentCode(phone) != null || button.getText().toString().equals("获取验证码"));
        return StandInServer.sentCode(phone) != null;
    }

    /**
     * Taps the shown text as a user does: the click goes to the text's view or the nearest parent
     * that listens for clicks. Fails when the text is not shown.
     */
    static void tapText(View root, String text) throws InterruptedException {
        click(root, text);
        idleFor(1000);
    }

    /** Taps the shown text as tapText does, and goes on at once: for a test that waits for what the tap brings. */
    static void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The first shown text view (not an input) in the tree whose text is text, else the first
     * whose text contains it.
     */
    static TextView findText(View view, String text) {
        TextView exact = findText(view, text, true);
        return exact != null ? exact : findText(view, text, false);
    }

    private static TextView findText(View view, String text, boolean exact) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown input field in the tree with this hint. */
    static EditText findHint(View view, String hint) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findHint(group.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses back and lets a second pass, in which the screen moves on (a page slides away). */
    static void back(Activity activity) throws InterruptedException {
        activity.onBackPressed();
        idleFor(1000);
    }

    /** Runs the main looper in short steps, letting the network threads answer, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idleFor(50);
        }
    }

    /** Clicks the view while the server cannot be reached, so the request the click sends fails. */
    static void clickOffline(View view) throws InterruptedException {
        offline(view::performClick, 0);
    }

    /**
     * Takes the step and lets the main looper run for the time while the server cannot be
     * reached, so the requests sent meanwhile fail.
     */
    static void offline(Runnable step, long millis) throws InterruptedException {
        String server = System.getProperty(HttpClient.SERVER_PROPERTY);
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        step.run();
        idleFor(millis);
        System.setProperty(HttpClient.SERVER_PROPERTY, server);
    }

    /**
     * Lets the main looper's clock run, five times as fast as real time (the stand-in server on
     * this machine answers within it), and draws the main screen at each step: scrolling views
     * (a page sliding in or away) move only as frames are drawn.
     */
    static void idleFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawFrame();
        }
    }

    /** The lifecycle of the main activity launchHome opened last (to pause or resume it as the system does). */
    static ActivityController<? extends WaMainActivity> mainController;

    /** The main activity's screen, drawn by idleFor while it is attached. */
    private static View screen;
    private static Canvas frame;

    /** Has idleFor draw the activity's screen from now on: one that slides its own pages in (a share, the recorder). */
    static void drawScreenOf(Activity activity) {
        screen = activity.getWindow().getDecorView();
        frame = null;
    }

    private static void drawFrame() {
        if (screen == null || !screen.isAttachedToWindow() || screen.getWidth() == 0) {
            return;
        }
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
            frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        }
        screen.draw(frame);
    }

    /** The first view of the type in the tree, searched depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree once it shows (a card the network brings). */
    static <T extends View> T shown(View root, Class<T> type) throws InterruptedException {
        return shown(root, type, "");
    }

    /** The first shown view of the type in the tree showing the text ("": any), once there is one. */
    static <T extends View> T shown(View root, Class<T> type, String text) throws InterruptedException {
        List<T> found = new ArrayList<>();
        idleUntil(() -> find(root, type, text, found));
        return found.get(0);
    }

    private static <T extends View> boolean find(View view, Class<T> type, String text, List<T> found) {
        if (type.isInstance(view) && (text.isEmpty() ? view.isShown() : showsText(view, text))) {
            found.add(type.cast(view));
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), type, text, found)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a shown text view in the tree has this text. */
    static boolean showsText(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text + " [" + (int) (v.getLeft() + v.getTranslationX())
                + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View decor, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(path).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }
}
