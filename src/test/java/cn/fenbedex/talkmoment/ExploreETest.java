package cn.fenbedex.talkmoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import unnamed.HttpClient;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppLauncher.FlipperShadow.class)
public class ExploreETest {
    private WaMainActivity main;

    @After
    public void tearDown() {
        if (main != null) main.finish();
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    @Test
    public void explore() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        View decor = main.getWindow().getDecorView();
        main.onBackPressed();
        AppLauncher.idleFor(500);
        AppLauncher.logIn(main, "13900000001");
        System.out.println("=== CHAT");
        AppLauncher.tapText(decor, "私聊");
        AppLauncher.idleFor(1500);
        dumpFrom(decor);
        android.widget.EditText input = AppLauncher.find(AppLauncher.find(decor, cn.fenbedex.talkmoment.chat.bar.ChatBar.class), android.widget.EditText.class);
        input.setText("你好");
        AppLauncher.idleFor(300);
        AppLauncher.tapText(decor, "发送");
        AppLauncher.idleFor(2000);
        dumpFrom(decor);
        System.out.println("ROOMS " + AppLauncher.call("/arena/room/private/list/by/user?uid=" + unnamed.UserManager.getInstance().getUserId(), null));
    }

    static void dumpFrom(View decor) {
        dump(decor, "");
        System.out.println("=== ");
    }

    static void dump(View v, String indent) {
        if (!v.isShown()) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + text + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
