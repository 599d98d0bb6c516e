/*
 * Robolectric tests of the group notification screens. Each test makes the other side of an event
 * on the server (a like, a comment, an audit, a relation application, a post or a subscription)
 * and then opens the matching screen as a notification link or the message centre does. setUp logs
 * in with this class's own phone, creates host cat with 猫咪圈 and makes the user a member of it, so
 * every test has another user and a shared group. openNotification and openLink deliver a VIEW
 * intent whose MIME type is the notification type and whose data carries the query; page then
 * finds the detail view on the page stack.
 */
package cn.fenbedex.talkmoment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.fenbedex.talkmoment.card_feature.talk.TalkCardView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.UnreadBadgeView;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailHeader;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import server.StandInServer;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Group notifications: what others did to the user's posts and groups (a like, a comment, an
 * audit, a relation application, a post submitted or posted), kept by the server, shown by the
 * notification intents and the message centre's cards.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupNotificationJobsTest {
    /**
     * A different number from GroupPageJobsTest.PHONE, the one the other group classes log in
     * with.
     */
    private static final String PHONE = "13500135001";

    private WaMainActivity main;
    private View decor;
    /**
     * uid of the other user, who hosts catGroup and acts on the user's posts.
     */
    private int cat;
    /**
     * Id of 猫咪圈, the group every test posts or acts in.
     */
    private String catGroup;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, PHONE);
        cat = newHost("cat");
        catGroup = newGroup("猫咪圈", cat);
        // The user is a member of catGroup in every test.
        AppLauncher.call("/group/join?group=" + catGroup + "&uid=" + AppPrefs.getUid(), null);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** Opens a notification of the type as its link does (the type as the intent's MIME type). */
    private void openNotification(String type, String key) throws InterruptedException {
        // An empty key, as the like, comment, audit and member-add tests pass, leaves
        // notification_key with no value.
        openLink(type, "notification_key=" + key);
    }

    private void openLink(String type, String query) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both together; setData and setType called one after the other would
        // each clear what the other set.
        intent.setDataAndType(Uri.parse("talkmoment://app.example/notification?" + query), type);
        main.onNewIntent(intent);
        AppLauncher.idleFor(2000);
    }

    @Test
    public void likeAndCommentIntentsListWhatOthersDid() throws Exception {
        long lego = GroupPostJobsTest.post(AppPrefs.getUid(), catGroup, "我家的猫");
        // cat likes the post through the like centre, so the notification names cat.
        AppLauncher.call("/like_center/user/like/post", new JSONObject().put("uid", cat).put("lego_id", lego).toString());
        GroupPostJobsTest.commentAs(cat, lego, "好可爱");

        openNotification("group_lego_like", "");
        View likes = page(main, GroupNotificationDetailHeader.class);
        assertTrue(AppLauncher.showsText(likes, "cat给你点了赞"));
        assertTrue(AppLauncher.showsText(likes, "我家的猫"));
        // Going back closes the likes screen, so the next page lookup finds the comments header
        // and not this one.
        AppLauncher.back(main);

        openNotification("group_lego_comment", "");
        assertTrue(AppLauncher.showsText(page(main, GroupNotificationDetailHeader.class), "cat评论了你：好可爱"));
    }

    @Test
    public void auditAndMemberAddIntentsListWhatOthersDid() throws Exception {
        long lego = GroupPostJobsTest.post(AppPrefs.getUid(), catGroup, "投给猫咪圈");
        // cat, as host, audits the post with state PICK, which the screen shows as 通过了你的投稿.
        AppLauncher.call("/group/lego/audit", new JSONObject().put("auditor_uid", cat).put("lego_id", lego).put("state", "PICK").toString());
        String own = newGroup("我的圈", AppPrefs.getUid());
        // cat applies for catGroup to be a child of the user's own group, which reaches the user
        // as its host.
        AppLauncher.call("/group/child/relation/application/send", new JSONObject().put("uid", cat)
                .put("child_group", catGroup).put("parent_group", own).toString());

        openNotification("group_lego_audit", "");
        View audits = page(main, GroupNotificationDetailHeader.class);
        assertTrue(AppLauncher.showsText(audits, "cat通过了你的投稿"));
        AppLauncher.back(main);

        openNotification("group_member_add", "");
        assertTrue(AppLauncher.showsText(page(main, GroupNotificationDetailHeader.class), "「猫咪圈」申请成为你管理的「我的圈」的子圈"));
    }

    @Test
    public void postNotificationOpensThePost() throws Exception {
        String own = newGroup("我的圈", AppPrefs.getUid());
        AppLauncher.call("/group/join?group=" + own + "&uid=" + cat, null);
        GroupPostJobsTest.post(cat, own, "投给你的猫");

        // This type needs a key the server actually made for the user, unlike the empty keys
        // above.
        openNotification("group_lego_post", StandInServer.notificationKey(AppPrefs.getUid(), "group_lego_post"));
        AppLauncher.idleUntil(() -> page(main, GroupNotificationDetailView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(page(main, GroupNotificationDetailView.class), "投给你的猫"));
    }

    @Test
    public void jumpNotificationOpensThePostItNames() throws Exception {
        long lego = GroupPostJobsTest.post(cat, catGroup, "跳转的猫");
        // jump_type and jump_key name the post directly, with no notification key.
        openLink("group_main_jump", "jump_type=lego&jump_key=" + lego);
        AppLauncher.idleUntil(() -> page(main, GroupNotificationDetailView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(page(main, GroupNotificationDetailView.class), "跳转的猫"));
    }

    @Test
    public void jumpIntentWithoutALinkOpensNothing() throws Exception {
        // Only the type is set, with no data URI at all.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setType("group_main_jump"));
        AppLauncher.idleFor(500);
        assertNull(page(main, GroupNotificationDetailView.class));
    }

    @Test
    public void jumpToAPostNotThereYetLoadsItOnRetry() throws Exception {
        long lego = GroupPostJobsTest.post(cat, catGroup, "先到的猫");
        // lego + 1 is the id the next post will get, which a later assert confirms.
        openLink("group_main_jump", "jump_type=lego&jump_key=" + (lego + 1));
        AppLauncher.idleUntil(() -> page(main, GroupNotificationDetailView.class) != null);
        View detail = page(main, GroupNotificationDetailView.class);
        // The detail view opens anyway and shows its retry text for the missing post.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(detail, "加载失败，点击重试"));
        assertEquals(lego + 1, GroupPostJobsTest.post(cat, catGroup, "后到的猫"));
        // The post now exists, and the retry loads it into the same detail view.
        AppLauncher.tapText(detail, "加载失败，点击重试");
        AppLauncher.idleFor(2000);
        assertTrue(AppLauncher.showsText(detail, "后到的猫"));
    }

    @Test
    public void subscribeNotificationOpensTheGroup() throws Exception {
        // subscribe=1 turns on new-post notices for catGroup, so cat's next post sends one.
        AppLauncher.call("/group/subscribe/put?group=" + catGroup + "&uid=" + AppPrefs.getUid() + "&subscribe=1", null);
        GroupPostJobsTest.post(cat, catGroup, "新的猫");

        openNotification("group_subscribe_notify", StandInServer.notificationKey(AppPrefs.getUid(), "group_subscribe_notify"));
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView2.class) != null);
        assertTrue(AppLauncher.showsText(page(main, FansGroupDetailView2.class), "猫咪圈"));
    }

    @Test
    public void messageCentreCardsSummariseNotifications() throws Exception {
        long lego = GroupPostJobsTest.post(AppPrefs.getUid(), catGroup, "我家的猫");
        GroupPostJobsTest.commentAs(cat, lego, "好可爱");

        // The 评论 card in the message centre leads to the same header the comment notification
        // opens.
        GroupPageJobsTest.tapExact(openMessageCentre(), "评论");
        AppLauncher.idleFor(1000);
        View comments = page(main, GroupNotificationDetailHeader.class);
        assertTrue(AppLauncher.showsText(comments, "cat评论了你：好可爱"));
        assertTrue(AppLauncher.showsText(comments, "我家的猫"));
    }

    @Test
    public void cardCountsANotificationOnceAfterTheAppRestarts() throws Exception {
        long lego = GroupPostJobsTest.post(AppPrefs.getUid(), catGroup, "我家的猫");
        GroupPostJobsTest.commentAs(cat, lego, "好可爱");
        // One comment gives a badge of 1.
        assertEquals("1", commentBadge());
        // What the app keeps of the card is all that stays when it is closed and started again.
        TalkManager.getInstance().reset();
        // 1 and not 2: the kept comment is counted once after the manager's reset.
        assertEquals("1", commentBadge());
    }

    private TalkCardView openMessageCentre() throws InterruptedException {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "消息中心");
        AppLauncher.idleFor(1000);
        // The first TalkCardView found on decor once the message centre shows.
        return AppLauncher.find(decor, TalkCardView.class);
    }

    /** The unread count on the message centre's 评论 card, read as the user sees it, then back. */
    private String commentBadge() throws InterruptedException {
        // The badge sits in the same parent as the card's 评论 label.
        View card = (View) GroupPageJobsTest.exact(openMessageCentre(), "评论").getParent();
        String count = AppLauncher.find(card, UnreadBadgeView.class).getText().toString();
        // Going back before returning lets commentBadge be called again in the same test.
        AppLauncher.back(main);
        return count;
    }
}
