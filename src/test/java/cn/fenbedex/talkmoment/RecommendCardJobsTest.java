package cn.fenbedex.talkmoment;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.fenbedex.talkmoment.card_feature.recommend.WaRecommendItem;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.list.WaChatTextCard;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;
import unnamed.CommentActionBar;
import unnamed.HttpClient;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pushed recommendation's card: its action bar (comment, like, favourite, share) and a picture
 * picked for its room, as the user acts on the card the push opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendCardJobsTest {
    private static final String PHONE = "13500135027";
    private static final int HOST = 100000;
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        main.onBackPressed();
        AppLauncher.idleFor(500);
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", HOST)
                .put("groups", new JSONArray().put(HOME_GROUP)).put("R", "今晚看流星雨").toString());
        AppLauncher.call("/arena/room/lego/comment/post", new JSONObject().put("uid", HOST).put("lego_id", 1).put("content", "几点开始").toString());
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    private WaRecommendItem openCard() throws Exception {
        AppLauncher.logIn(main, PHONE);
        AppLauncher.mainController.newIntent(new Intent().putExtra("push", "流星雨"));
        WaRecommendItem room = AppLauncher.shown(decor, WaRecommendItem.class);
        AppLauncher.shown(room, WaChatTextCard.class, "几点开始");
        return room;
    }

    /** The stand-in's room of the post, as the socket's messages keep it. */
    private static JSONArray roomMessages() {
        try {
            return AppLauncher.call("/arena/room/history/list/by/created_at", new JSONObject().put("room", "lego_1")
                    .put("uid", UserManager.getInstance().getUserId()).put("limit", 10).toString())
                    .getJSONObject("result").getJSONArray("history_list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean userMarked(String list) throws Exception {
        JSONArray sessions = AppLauncher.call("/like_center/user/" + list + "/list?uid=" + UserManager.getInstance().getUserId(), null)
                .getJSONObject("result").getJSONArray("sessions");
        return sessions.length() == 1 && sessions.getJSONObject(0).getLong("lego_id") == 1;
    }

    @Test
    public void likesFavouritesSharesAndCommentsOnTheCard() throws Exception {
        openCard();
        // The phone has WeChat.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(main.getPackageManager()).installPackage(weChat);
        CommentActionBar bar = AppLauncher.find(decor, CommentActionBar.class);
        AppLauncher.tapText(bar, "点赞");
        AppLauncher.tapText(bar, "收藏");
        AppLauncher.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(userMarked("like"));
        assertTrue(userMarked("favorite"));
        assertTrue(AppLauncher.showsText(bar, "点赞 1"));

        AppLauncher.tapText(bar, "分享");
        AppLauncher.idleUntil(() -> GroupPageJobsTest.exact(decor, "微信好友") != null);
        GroupPageJobsTest.tapExact(decor, "微信好友");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.getLastRequest();
        assertEquals("今晚看流星雨", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("legoid=1"));

        AppLauncher.tapText(bar, "写评论...");
        ChatBar input = AppLauncher.find(decor, ChatBar.class);
        AppLauncher.find(input, EditText.class).setText("十点开始");
        AppLauncher.tapText(input, "发送");
        AppLauncher.idleUntil(() -> roomMessages().length() == 1);
        assertEquals("十点开始", roomMessages().getJSONObject(0).getJSONObject("content").getString("data"));
        assertTrue(AppLauncher.showsText(decor, "十点开始"));
    }

    /**
     * The card's picture button: the app's picker (WaPictureSelectActivity, then its grid) answers
     * the main activity, whose PictureResultDispatcher hands the picture to the card that asked;
     * the card uploads it and sends it to the post's room.
     */
    @Test
    public void picturePickedForTheCardGoesToItsRoom() throws Exception {
        openCard();
        AppLauncher.tapText(AppLauncher.find(decor, CommentActionBar.class), "写评论...");
        ChatBar input = AppLauncher.find(decor, ChatBar.class);
        for (int i = 0; i < input.getChildCount(); i++) {
            View child = input.getChildAt(i);
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.ic_chat_image) {
                child.performClick();
            }
        }
        File gallery = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        gallery.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(gallery, "meteor.png"))) {
            out.write(HostChatFixture.picture(0xFF3050C0));
        }
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult selectIntent = shadowOf(main).getNextStartedActivityForResult();
        WaPictureSelectActivity select = Robolectric.buildActivity(WaPictureSelectActivity.class, selectIntent.intent).setup().get();
        ShadowActivity.IntentForResult gridIntent = shadowOf(select).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gridIntent.intent).setup().get();
        // Several may be picked here; the user picks one and taps 完成.
        AppLauncher.find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        AppLauncher.tapText(grid.getWindow().getDecorView(), "完成(1/9)");
        shadowOf(select).receiveResult(gridIntent.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(main).receiveResult(selectIntent.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        AppLauncher.idleUntil(() -> roomMessages().length() == 1);
        JSONObject sent = roomMessages().getJSONObject(0);
        assertEquals("pic", sent.getString("type"));
        assertTrue(sent.getJSONObject("content").getString("data").startsWith(System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/"));
    }
}
