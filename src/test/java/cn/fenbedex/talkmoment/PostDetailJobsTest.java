/*
 * Tests of a post's detail page that reuse helpers from GroupPageJobsTest and GroupPostJobsTest.
 * setUp logs the user in, then creates host cat with the group 猫咪圈, a post in it and cat's comment
 * 快来看. Each test reaches the page by opening the group by link and tapping the post's card, acts
 * through the comment bar or the long-press and more menus, then checks both the page and the
 * server's record. comments() reads the server's list for the post held in lego, which
 * hostDeletesAMembersPost points at a different post.
 */
package cn.fenbedex.talkmoment;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputBar;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.page;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.card;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.commentAs;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.post;
import static cn.fenbedex.talkmoment.GroupPostJobsTest.tapComment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A post's detail page, opened from its card in the group's stream: the post with its comments
 * and group, commenting and replying, copying or deleting one's own comment, and the host's
 * actions on a member's post.
 */
@RunWith(RobolectricTestRunner.class)
public class PostDetailJobsTest {
    private static final String PHONE = "13600136001";

    private WaMainActivity main;
    private View decor;
    private int cat;
    private String catGroup;
    /**
     * Id of the post under test; comments() and the final server check read it, so a test that
     * posts elsewhere reassigns it.
     */
    private long lego;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, PHONE);
        cat = newHost("cat");
        catGroup = newGroup("猫咪圈", cat);
        lego = post(cat, catGroup, "今天的猫");
        // Index 0 of comments() is expected to be this comment, which the later indexes count
        // from.
        commentAs(cat, lego, "快来看");
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** Opens the group and taps the post's card; its detail page. */
    private GroupNotificationDetailView openDetail(String gid, String text) throws InterruptedException {
        card(openByLink(main, gid), text).performClick();
        // Polls until the detail page is on the stack, then idles another second so its post and
        // comments can load.
        AppLauncher.idleUntil(() -> page(main, GroupNotificationDetailView.class) != null);
        AppLauncher.idleFor(1000);
        return page(main, GroupNotificationDetailView.class);
    }

    /** Types into the page's comment bar and sends. */
    private void send(View detail, String text) throws InterruptedException {
        // The bar's EditText gets the text directly, then its 发送 is tapped and a second allowed
        // for the round trip.
        CommentInputBar bar = AppLauncher.find(detail, CommentInputBar.class);
        AppLauncher.find(bar, EditText.class).setText(text);
        tapExact(bar, "发送");
        AppLauncher.idleFor(1000);
    }

    private JSONArray comments() throws Exception {
        // Fetches the post's session as the logged-in user and returns the comments array from its
        // result.
        return AppLauncher.call("/converse/user/session/by/lego_id?lego_id=" + lego + "&uid=" + AppPrefs.getUid(), null)
                .getJSONObject("result").getJSONArray("comments");
    }

    @Test
    public void showsPostWithItsCommentsAndGroup() throws Exception {
        GroupNotificationDetailView detail = openDetail(catGroup, "今天的猫");
        assertTrue(AppLauncher.showsText(detail, "今天的猫"));
        assertTrue(AppLauncher.showsText(detail, "快来看"));
        assertTrue(AppLauncher.showsText(detail, "猫咪圈"));
    }

    @Test
    public void commentsAndReplies() throws Exception {
        // The user joins cat's group before commenting, as in the copy-and-delete test.
        AppLauncher.call("/group/join?group=" + catGroup + "&uid=" + AppPrefs.getUid(), null);
        GroupNotificationDetailView detail = openDetail(catGroup, "今天的猫");
        send(detail, "我也想养");
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The new comment is expected at index 1, after cat's 快来看 from setUp.
        assertEquals("我也想养", comments().getJSONObject(1).getString("answer"));

        tapComment(detail, "快来看");
        tapExact(decor, "回复");
        // After 回复 on cat's comment the input hint names its author, showing the next send will be
        // a reply.
        assertEquals("回复cat:", AppLauncher.find(detail, EditText.class).getHint().toString());
        send(detail, "同意");
        // The reply is expected third, carrying cat as refer_author.
        JSONObject reply = comments().getJSONObject(2);
        assertEquals("同意", reply.getString("answer"));
        assertEquals("cat", reply.getJSONObject("refer_author").getString("name"));
    }

    @Test
    public void copiesAndDeletesOwnComment() throws Exception {
        AppLauncher.call("/group/join?group=" + catGroup + "&uid=" + AppPrefs.getUid(), null);
        // The user's comment is added through the server helper, so the page shows it on opening.
        commentAs(AppPrefs.getUid(), lego, "我的评论");
        GroupNotificationDetailView detail = openDetail(catGroup, "今天的猫");
        tapComment(detail, "我的评论");
        tapExact(decor, "复制");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip to see what 复制 put there.
        assertEquals("我的评论", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapComment(detail, "我的评论");
        tapExact(decor, "删除");
        AppLauncher.idleFor(500);
        // Only cat's comment from setUp should be left on the server.
        assertEquals(1, comments().length());
        assertFalse(AppLauncher.showsText(detail, "我的评论"));
    }

    @Test
    public void hostDeletesAMembersPost() throws Exception {
        // The user hosts this group, and cat joins and posts in it, so the host's delete is
        // offered on someone else's post.
        String own = newGroup("我的圈", AppPrefs.getUid());
        AppLauncher.call("/group/join?group=" + own + "&uid=" + cat, null);
        lego = post(cat, own, "路过的帖子");
        GroupNotificationDetailView detail = openDetail(own, "路过的帖子");
        GroupPostJobsTest.openMore(detail);
        tapExact(decor, "删除");
        tapExact(decor, "确定");
        AppLauncher.idleFor(1000);
        // Fetching the deleted post now returns err_no 1; this call sends no uid.
        assertEquals(1, AppLauncher.call("/converse/user/session/by/lego_id?lego_id=" + lego, null).getInt("err_no"));
        // The detail page closes itself after the delete.
        assertNull(page(main, GroupNotificationDetailView.class));
    }
}
