/*
 * Tests sharing a link into the app from another app and posting it to a group. The test uploads a
 * titled page to the server, logs in, and sends the page's URL as plain text in an ACTION_SEND
 * intent to the share activity. It waits for the title to appear and picks the home group's row.
 * After publishing, it reads the group's first session back from the server to check what was
 * stored. setUp and tearDown open and close the home screen around each test.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.home.user.ugc.WaSelectGroupItem;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A link shared into the app from another app (收藏): posted to a group the user picks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareInJobsTest {
    private static final String PHONE = "13500135127";
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void sharedLinkIsPostedToAPickedGroup() throws Exception {
        // The uploaded HTML gives the share screen a title to show; the returned url is the link
        // the shared text carries.
        String url = AppLauncher.call("/upload?key=comet.html", "<html><head><title>彗星来了</title></head></html>").getString("url");
        AppLauncher.logIn(main, PHONE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "快看 " + url);
        WaShareActivity share = Robolectric.buildActivity(WaShareActivity.class, send).setup().get();
        AppLauncher.drawScreenOf(share);
        // The editor slides in (a tenth of a second after it is shown) before the user taps it.
        AppLauncher.idleFor(500);
        View decor = share.getWindow().getDecorView();
        // Waiting for the title first shows the link was fetched and read before the group rows
        // are looked for.
        AppLauncher.idleUntil(() -> GroupPageJobsTest.exact(decor, "彗星来了") != null);
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, WaSelectGroupItem.class) != null);
        WaSelectGroupItem home = AppLauncher.find(decor, WaSelectGroupItem.class);
        assertTrue(AppLauncher.showsText(home, "聊点"));
        // The row's toggle picks the group.
        home.getChildAt(3).performClick();
        GroupPageJobsTest.tapExact(decor, "发布");
        // The editor closes, and the share screen with it.
        AppLauncher.idleUntil(share::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // The first session in the list is taken as the one just published.
        JSONObject post = AppLauncher.call("/group/lego/list?group=" + HOME_GROUP + "&uid=" + UserManager.getInstance().getUserId(), null)
                .getJSONObject("result").getJSONArray("sessions").getJSONObject(0).getJSONObject("theme");
        // The stored answer is the typed words, then "||", then a JSON object of title and url.
        // Here the text "快看 " plus the url becomes "快看||{…}", so the space before the url is not
        // kept.
        assertEquals("快看||" + new JSONObject().put("title", "彗星来了").put("url", url), post.getString("answer"));
    }
}
