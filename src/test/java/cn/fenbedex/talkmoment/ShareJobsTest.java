/*
 * Tests the outgoing share sheet for the home group, aimed at WeChat. setUp starts the server,
 * launches home, steps back once, and installs a package named com.tencent.mm so the app finds
 * WeChat on the device. Both tests go through openLinkShareSheet: the action bar's share button
 * opens the group card, then its 分享 and 链接分享 bring up the sheet. One test checks the request the
 * WeChat API last received for a friend share. The other turns on big_bang, grants storage
 * permission, and checks the intent sent to the Moments screen.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupCardView;
import unnamed.FansGroupActionBar;
import unnamed.HttpClient;
import unnamed.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet, to WeChat: the home group's link to a friend, and the big-bang picture to Moments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.back(main);
        // The phone has WeChat.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the package with the shadow package manager makes lookups for that package
        // name succeed.
        shadowOf(main.getPackageManager()).installPackage(weChat);
    }

    @After
    public void tearDown() {
        if (main != null && !main.isFinishing()) {
            main.finish();
        }
        // Clearing the property keeps the next test from inheriting this test's HttpClient server
        // setting.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** The home group's card (its share button), its 分享, then 链接分享: the share sheet. */
    private void openLinkShareSheet() throws InterruptedException {
        AppLauncher.find(main.getMainView(), FansGroupActionBar.class).shareButton.performClick();
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, FansGroupCardView.class) != null);
        // A fixed wait after the card appears, before its 分享 is tapped.
        AppLauncher.idleFor(1500);
        GroupPageJobsTest.tapExact(GroupPageJobsTest.page(main, FansGroupCardView.class), "分享");
        GroupPageJobsTest.tapExact(decor, "链接分享");
        AppLauncher.idleUntil(() -> GroupPageJobsTest.exact(decor, "微信好友") != null);
    }

    @Test
    public void sharesTheGroupLinkToAWeChatFriend() throws Exception {
        openLinkShareSheet();
        GroupPageJobsTest.tapExact(decor, "微信好友");
        // The friend share must have sent a SendMessageToWX.Req, or this cast fails.
        // WXSceneSession is the chat scene rather than the timeline one.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.getLastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("圈子：聊点", req.message.title);
        // Only the ending is checked, so the link's host and path may change, but it must end with
        // the home group's id.
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("group=" + HOME_GROUP));
    }

    @Test
    public void bigBangSendsTheSharePictureToMoments() throws Exception {
        // The big-bang flag, which nothing in the app sets: as the team would turn it on for a user.
        new Setting(SettingType.BOOLEAN, "big_bang", false).set(true);
        openLinkShareSheet();
        GroupPageJobsTest.tapExact(decor, "朋友圈");
        // The picture is written to storage, which the user allows.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A one-slot array lets the lambda keep the intent it finds, since lambdas may only
        // capture effectively final locals.
        Intent[] moments = new Intent[1];
        AppLauncher.idleUntil(() -> {
            // Each poll drains every started activity and keeps the ACTION_SEND_MULTIPLE one, so
            // any other intents started before it are passed over.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) {
                    moments[0] = next;
                }
            }
            return moments[0] != null;
        });
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", moments[0].getComponent().getClassName());
        assertTrue(moments[0].getStringExtra("Kdescription").startsWith("圈子：聊点 "));
        // The captured share picture goes first.
        ArrayList<Uri> pictures = moments[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertNotNull(pictures);
        // A non-empty file shows the picture was actually written to storage, not only named.
        assertTrue(new File(pictures.get(0).getPath()).length() > 0);
        assertTrue(pictures.get(0).getPath().endsWith(".jpg"));
    }
}
