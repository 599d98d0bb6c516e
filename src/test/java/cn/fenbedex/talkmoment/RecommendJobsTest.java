package cn.fenbedex.talkmoment;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.igexin.sdk.message.GTTransmitMessage;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCardView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendPagerView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendSessionView;
import cn.fenbedex.talkmoment.card_feature.recommend.WaRecommendItem;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.ChatCardData;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListItem;
import cn.fenbedex.talkmoment.chat.list.UnreadBadgeView;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaChatListChangeTopicView;
import cn.fenbedex.talkmoment.chat.list.WaChatListView;
import cn.fenbedex.talkmoment.chat.list.WaChatTextCard;
import cn.fenbedex.talkmoment.chat.list.WaUploadImagesCard;
import cn.fenbedex.talkmoment.third_part.getui.GIntentService;
import io.socket.client.Socket;
import unnamed.ActivityRouter;
import unnamed.HttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recommendations: a push and the card it opens, the card's room (its pages, live messages,
 * texts, pictures, share), a topic's pager, the general feed and one session by its post.
 * Nothing in the app builds the topic pager (RecommendCardView in model mode), the general feed
 * (RecommendPagerView without a topic) or RecommendSessionView; their tests build and show them
 * as the app shows its other pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendJobsTest {
    private static final String PHONE = "13500135019";
    private static final int HOST = 100000;
    private static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** The home group's host posts the text (post ids count from 1, shared with comments). */
    private static void post(String text) throws Exception {
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", HOST)
                .put("groups", new JSONArray().put(HOME_GROUP)).put("R", text).toString());
    }

    /** The host comments on the first post, count times: 评论1, 评论2, ... */
    private static void comments(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            AppLauncher.call("/arena/room/lego/comment/post", new JSONObject().put("uid", HOST).put("lego_id", 1)
                    .put("content", "评论" + i).toString());
        }
    }

    /** The comments the stand-in holds for the post. */
    private static JSONArray commentsOf(long legoId) throws Exception {
        return AppLauncher.call("/converse/user/session/by/lego_id?uid=0&lego_id=" + legoId, null)
                .getJSONObject("result").getJSONArray("comments");
    }

    /** Waits until the stand-in holds the post's first comment. */
    private static void awaitComment(long legoId) throws InterruptedException {
        AppLauncher.idleUntil(() -> {
            try {
                return commentsOf(legoId).length() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The user taps a pushed recommendation about the text; its card's room shows. */
    private WaRecommendItem openPushed(String text) throws Exception {
        AppLauncher.mainController.newIntent(new Intent().putExtra("push", text));
        return AppLauncher.shown(decor, WaRecommendItem.class);
    }

    /** Taps 写评论... under the card, which opens the chat bar. */
    private ChatBar openBar(View root) throws Exception {
        AppLauncher.tapText(root, "写评论...");
        return AppLauncher.shown(root, ChatBar.class);
    }

    /** The list's room message rows, as their data reads. */
    private static String row(WaChatListView list, int index) {
        return ((CardModel) list.getAdapter().get(index)).getData();
    }

    /** The shown button with this icon. */
    private static View icon(View root, int res) {
        if (root.isShown() && root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == res) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = icon(((ViewGroup) root).getChildAt(i), res);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger swipe from right to left across the pager. */
    private static void swipeLeft(ViewPager pager) throws Exception {
        long down = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 20, y, 0));
        for (int x = pager.getWidth() - 40; x > 20; x -= 40) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 20, y, 0));
        AppLauncher.idleFor(1500);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsRecommendation() throws Exception {
        post("今晚看流星雨");
        // The push service hands the app the team's message.
        String payload = new JSONObject().put("title", "今晚").put("desc", "流星雨来了").put("push", "流星雨").toString();
        Intent delivery = new Intent().putExtra("gt_message", new GTTransmitMessage("app", "task1", "msg1",
                payload.getBytes(StandardCharsets.UTF_8), main.getPackageName(), "cid"));
        Robolectric.buildService(GIntentService.class, delivery).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(3);
        assertEquals("今晚", shadowOf(notification).getContentTitle());
        assertEquals("流星雨来了", shadowOf(notification).getContentText());
        // Its tap opens the recommendation of the pushed text.
        AppLauncher.mainController.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        AppLauncher.shown(decor, WaChatTextCard.class, "今晚看流星雨");
    }

    @Test
    public void pushedRecommendationRetriesAfterAFailedLoad() throws Exception {
        AppLauncher.mainController.newIntent(new Intent().putExtra("push", "流星雨"));
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "加载失败，点击重试"));
        post("今晚看流星雨");
        AppLauncher.tapText(decor, "加载失败，点击重试");
        AppLauncher.shown(decor, WaChatTextCard.class, "今晚看流星雨");
    }

    @Test
    public void cardRoomPagesBothWaysWithLiveMessagesAndBackToTop() throws Exception {
        post("今晚看流星雨");
        comments(200);
        WaRecommendItem room = openPushed("流星雨");
        WaChatListView list = AppLauncher.find(room, WaChatListView.class);
        AppLauncher.idleUntil(() -> list.getAdapter().size() >= 20);
        AppLauncher.idleFor(1000);
        // Scrolled down to the footer, the next page comes.
        int loaded = list.getAdapter().size();
        list.smoothScrollToPosition(loaded + 1);
        AppLauncher.idleUntil(() -> list.getAdapter().size() > loaded);
        list.scrollToPosition(0);
        AppLauncher.idleFor(500);
        // Another member writes in the room while newer pages are still unread: the badge counts it.
        Socket other = AppLauncher.otherPhoneSocket();
        other.connect();
        AppLauncher.idleUntil(other::connected);
        other.emit("message", new JSONObject().put("uid", HOST).put("room", "lego_1")
                .put("content", new JSONObject().put("data", "八点开始").put("from", "userbot_" + HOST)).put("time", System.currentTimeMillis()));
        UnreadBadgeView badge = AppLauncher.shown(room, UnreadBadgeView.class);
        other.close();
        assertEquals("1条新消息", badge.getText().toString());
        // Its tap reads the room from the newest end, backwards.
        badge.performClick();
        AppLauncher.idleUntil(() -> list.getAdapter().size() == 20);
        assertTrue(row(list, 0).contains("\"评论182\""));
        assertTrue(row(list, 19).contains("八点开始"));
        // Back to top, shown once the user scrolled down, starts again from the post.
        list.smoothScrollToPosition(20);
        AppLauncher.idleUntil(() -> icon(room, R.drawable.ic_back_top) != null);
        icon(room, R.drawable.ic_back_top).performClick();
        AppLauncher.idleUntil(() -> list.getAdapter().size() > 0 && row(list, 0).contains("今晚看流星雨"));
    }

    @Test
    public void sendsATextInACardsRoom() throws Exception {
        post("今晚看流星雨");
        AppLauncher.logIn(main, PHONE);
        WaRecommendItem room = openPushed("流星雨");
        AppLauncher.shown(room, WaChatTextCard.class, "今晚看流星雨");
        ChatBar bar = openBar(decor);
        AppLauncher.find(bar, EditText.class).setText("我也想看");
        AppLauncher.tapText(bar, "发送");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(room, "我也想看"));
        awaitComment(1);
        assertEquals("我也想看", commentsOf(1).getJSONObject(0).getString("answer"));
    }

    @Test
    public void sendsAPictureInACardsRoom() throws Exception {
        post("今晚看流星雨");
        AppLauncher.logIn(main, PHONE);
        WaRecommendItem room = openPushed("流星雨");
        AppLauncher.shown(room, WaChatTextCard.class, "今晚看流星雨");
        ChatBar bar = openBar(decor);
        icon(bar, R.drawable.ic_chat_image).performClick();
        // The user picks the phone's one picture in the picker the card started.
        File gallery = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        gallery.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(gallery, "photo.png"))) {
            out.write(HostChatFixture.picture(0xFF20A040));
        }
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult selectIntent = shadowOf(main).getNextStartedActivityForResult();
        WaPictureSelectActivity select = Robolectric.buildActivity(WaPictureSelectActivity.class, selectIntent.intent).setup().get();
        ShadowActivity.IntentForResult gridIntent = shadowOf(select).getNextStartedActivityForResult();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gridIntent.intent).setup().get();
        AppLauncher.find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        AppLauncher.findText(grid.getWindow().getDecorView(), "完成").performClick();
        shadowOf(select).receiveResult(gridIntent.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(main).receiveResult(selectIntent.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        AppLauncher.shown(room, WaUploadImagesCard.class);
        awaitComment(1);
        assertTrue(commentsOf(1).getJSONObject(0).getString("answer").startsWith(System.getProperty(HttpClient.SERVER_PROPERTY) + "/files/"));
    }

    @Test
    public void sharesACardToAWeChatFriend() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(main.getPackageManager()).installPackage(weChat);
        post("今晚看流星雨");
        AppLauncher.logIn(main, PHONE);
        WaRecommendItem room = openPushed("流星雨");
        AppLauncher.shown(room, WaChatTextCard.class, "今晚看流星雨");
        AppLauncher.tapText(decor, "分享");
        AppLauncher.idleUntil(() -> GroupPageJobsTest.exact(decor, "微信好友") != null);
        GroupPageJobsTest.tapExact(decor, "微信好友");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.getLastRequest();
        assertEquals("今晚看流星雨", req.message.title);
        assertEquals("http://social.example/room/?legoid=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    /** The pager of the pushed card's topic: the bar under it follows the card swiped to. */
    @Test
    public void swipesATopicsPagerAndTheBarFollowsTheCard() throws Exception {
        post("今晚看流星雨");
        post("天文台开放日");
        post("天文望远镜入门");
        AppLauncher.logIn(main, PHONE);
        // As WaMainActivity builds the pushed card, in model mode, about the topic 天文.
        ChatMessage message = new ChatMessage();
        message.sessionId = "push";
        message.content = "流星雨";
        message.topicTip = new WaTopicTipModel("天文", "天文");
        message.index = -1;
        RecommendCardView view = new RecommendCardView(main);
        view.load(message, true);
        AppController.getInstance().showPage(view, new ActivityRouter.SimpleCallback());
        AppLauncher.shown(view, WaChatTextCard.class, "今晚看流星雨");
        ViewPager pager = AppLauncher.find(view, ViewPager.class);
        // The topic's posts come one at a time, as the loading page ahead of the user shows.
        AppLauncher.idleUntil(() -> pager.getAdapter().getCount() == 3);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        AppLauncher.shown(view, WaChatTextCard.class, "天文望远镜入门");
        AppLauncher.idleUntil(() -> pager.getAdapter().getCount() == 4);
        ChatBar bar = openBar(view);
        AppLauncher.find(bar, EditText.class).setText("想买一台");
        AppLauncher.tapText(bar, "发送");
        awaitComment(3);
        assertEquals(0, commentsOf(1).length());
        swipeLeft(pager);
        AppLauncher.shown(view, WaChatTextCard.class, "天文台开放日");
        // Past the topic's posts the recommendation has nothing new: the last page offers a retry.
        swipeLeft(pager);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(view, "加载失败，点击重试"));
    }

    @Test
    public void generalFeedLoadsWhatRecommendManagerAsksFor() throws Exception {
        // A post of a text and a picture: its room's first message holds both cards in one row.
        String picture = AppLauncher.call("/upload?key=meteor.png", "png").getString("url");
        post("今晚看流星雨||" + new JSONObject().put("type", "image").put("src", picture).put("width", 64).put("height", 48));
        post("天文台开放日");
        // As in a new process, no topic is waiting for the feed.
        ReflectionHelpers.setField(RecommendManager.getInstance(), "topic", null);
        RecommendPagerView feed = new RecommendPagerView(main, null);
        AppController.getInstance().showPage(feed, new ActivityRouter.SimpleCallback());
        // As the app asks once the device has its user: the newest posts.
        RecommendManager.getInstance().refresh();
        WaRecommendItem first = AppLauncher.shown(feed, WaRecommendItem.class);
        AppLauncher.shown(first, WaChatTextCard.class, "天文台开放日");
        ViewPager pager = AppLauncher.find(feed, ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        // A topic picked on a card's topic chips asks for that topic's posts.
        post("露营装备清单");
        RecommendCard topics = new RecommendCard();
        topics.topicTips = new ArrayList<>();
        topics.topicTips.add(new WaTopicTipModel("露营", "露营"));
        ChatCardData card = new ChatCardData();
        card.type = WaChatBasicCard.TYPE_TOPIC_CHANGE;
        card.data = "";
        card.extraData = topics;
        AppLauncher.find(first, WaChatListView.class).getAdapter().add(new ChatListItem(card));
        AppLauncher.idleFor(500);
        AppLauncher.tapText(AppLauncher.shown(first, WaChatListChangeTopicView.class), "露营");
        AppLauncher.idleUntil(() -> pager.getAdapter().getCount() == 4);
        swipeLeft(pager);
        swipeLeft(pager);
        AppLauncher.shown(feed, WaChatTextCard.class, "露营装备清单");
    }

    /** The post's room opened at one of its comments; pulled down, the older ones come. */
    @Test
    public void showsASessionByLegoIdAtAMessage() throws Exception {
        post("今晚看流星雨");
        comments(44);
        // 评论30 is message 31 (the post took id 1).
        RecommendSessionView view = new RecommendSessionView(main, 1, 31);
        AppController.getInstance().showPage(view, new ActivityRouter.SimpleCallback());
        AppLauncher.shown(view, WaChatTextCard.class, "评论30");
        WaChatListView list = AppLauncher.find(view, WaChatListView.class);
        assertTrue(row(list, 0).contains("\"评论20\""));
        assertFalse(AppLauncher.showsText(view, "今晚看流星雨"));
        // Scrolled up to the first, the user pulls down.
        list.scrollToPosition(0);
        AppLauncher.idleFor(500);
        SwipeRefreshLayout refresh = AppLauncher.find(view, SwipeRefreshLayout.class);
        long down = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 450; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        assertTrue(refresh.isRefreshing());
        // The spinner's view animation, whose end calls the listener, does not end under the
        // test's host; the listener is called as it would be.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        AppLauncher.idleUntil(() -> row(list, 0).contains("今晚看流星雨"));
        assertTrue(row(list, 1).contains("\"评论1\""));
        assertTrue(row(list, 20).contains("\"评论20\""));
    }
}
