package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import unnamed.FansGroupActionBar;
import unnamed.FansGroupMenuView;
import unnamed.HttpClient;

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

    /** The stand-in server's URL, set as the app's server; started here unless one is given. */
    static String startServer() {
        String base = System.getProperty(HttpClient.SERVER_PROPERTY);
        if (base == null) {
            base = StandInServer.start(0);
            System.setProperty(HttpClient.SERVER_PROPERTY, base);
        }
        return base;
    }

    /**
     * Launches the manifest's launcher activity, allows the permission it asks for as the user
     * would, waits out the splash, opens the activity it starts and waits until the home group
     * page shows the group from the server.
     */
    static WaMainActivity launchHome() throws Exception {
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

        FansGroupMenuView home = main.get().getMainView();
        idleUntil(() -> find(home, FansGroupActionBar.class) != null);
        // Lets the page's lists and images arrive.
        idleFor(2000);
        return main.get();
    }

    /** Taps the home page's menu button, as the user opens the drawer. */
    static void openDrawer(WaMainActivity main) throws InterruptedException {
        find(main.getMainView(), FansGroupActionBar.class).leftButton.performClick();
        idleFor(1000);
    }

    /** Runs the main looper in short steps, letting the network threads answer, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idleFor(50);
        }
    }

    /** Lets the main looper's clock run with real time, as on a device. */
    static void idleFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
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
