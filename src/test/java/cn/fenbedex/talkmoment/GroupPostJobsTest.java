/*
 * Robolectric tests run the real main activity. setUp opens the home screen and then logs in, and
 * tearDown closes it after each test. Each test builds its data on the server through
 * AppLauncher.call, acting as other users and clients, with newHost, newGroup and the post and
 * commentAs helpers. It then drives the screens with clicks and idle waits. Results are checked
 * both on screen and by reading the server back, mostly through firstPost. exact, tapExact,
 * openByLink and the group factories come from GroupPageJobsTest; the helpers at the end find
 * cards, buttons and comment rows in the view tree.
 */
package cn.fenbedex.talkmoment;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.group.CardMessageList;
import cn.fenbedex.talkmoment.group.GroupPostActionBar;
import cn.fenbedex.talkmoment.group.GroupPostCardView;
import cn.fenbedex.talkmoment.group.WaGroupStreamBannerCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.group.WaGroupStreamRecommendGroupView;
import cn.fenbedex.talkmoment.group.combination.LinkCard;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.AuditListView;
import cn.fenbedex.talkmoment.home.user.BaseCardListView;
import cn.fenbedex.talkmoment.home.user.FansGroupRepository;
import cn.fenbedex.talkmoment.home.user.GroupListView;
import cn.fenbedex.talkmoment.home.user.MemberListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaHeatView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaShareUserCard;
import server.StandInServer;
import unnamed.ChatView;
import unnamed.FloatingIconButton;
import unnamed.IconButton;
import unnamed.InputDialog;
import unnamed.WebPageView;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.exact;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group's posts: writing one, the cards of the stream and their tabs, the more menu by role,
 * likes, comments and the auditor's PICK/DISS.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPostJobsTest {
    /**
     * The account that setUp logs in with before each test.
     */
    private static final String PHONE = "13800138032";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        // The home screen opens before the login, so pages it has already built show the state
        // from before the login; writesPostWithAddButton depends on this.
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, PHONE);
    }

    @After
    public void tearDown() {
        // Closes the activity so that the next test starts from a fresh home screen.
        AppLauncher.close(main);
    }

    @Test
    public void writesPostWithAddButton() throws Exception {
        // On the home group the "+" first asks to join (the page was built before the login).
        FloatingIconButton add = AppLauncher.find(main.getMainView(), FloatingIconButton.class);
        // The first tap only asks to join; the second tap, made after joining, opens the editor.
        add.performClick();
        AppLauncher.idleFor(1000);
        tapExact(decor, "加入圈子");
        add.performClick();
        AppLauncher.idleFor(1000);
        AppLauncher.findHint(decor, "说点什么吧...").setText("第一条帖子");
        tapExact(decor, "发布");
        AppLauncher.idleFor(1500);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.showsText(AppLauncher.find(main.getMainView(), MemberListView.class), "第一条帖子"));
        // Checks the server as well as the screen: the newest post of the home group must carry
        // the logged-in user's uid as its author.
        JSONObject post = firstPost(GroupPageJobsTest.HOME_GROUP);
        assertEquals(AppPrefs.getUid(), post.getJSONObject("author").getInt("uid"));
    }

    @Test
    public void readsPostCards() throws Exception {
        FansGroupDetailView2 page = openCatPost();
        WaGroupStreamCombinationCard card = card(page, "今天的猫");
        assertTrue(AppLauncher.showsText(card, "cat"));
        assertTrue(AppLauncher.showsText(card, "猫咪圈"));
        card.performClick();
        // Waits first for the detail page to exist, then another second for its content to load.
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, GroupNotificationDetailView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(GroupPageJobsTest.page(main, GroupNotificationDetailView.class), "今天的猫"));
    }

    @Test
    public void streamPagesOnAndStopsAtItsEnd() throws Exception {
        // The group holds PAGE_SIZE + 1 posts, and the oldest one is only on the second page, so
        // it must be missing before scrolling.
        FansGroupDetailView2 page = openByLink(main, groupOfMorePostsThanAPage());
        assertNull(findCard(page, "最早的一条"));
        RecyclerView list = AppLauncher.find(list(page, MemberListView.class), WaGroupStreamListView.class);
        // Scrolling to the last item makes the stream ask for its next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleUntil(() -> findCard(page, "最早的一条") != null);
        // Past the last post the stream asks once more, and then no more.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleFor(1000);
        // Counts list requests after the extra ask at the end. If another request came within the
        // next two seconds, say 3 becoming 4, the assert fails, so the count must stay the same.
        int asked = StandInServer.requests("/group/lego/list");
        AppLauncher.idleFor(2000);
        assertEquals(asked, StandInServer.requests("/group/lego/list"));
    }

    @Test
    public void streamPagesOnAfterAPageFailed() throws Exception {
        FansGroupDetailView2 page = openByLink(main, groupOfMorePostsThanAPage());
        RecyclerView list = AppLauncher.find(list(page, MemberListView.class), WaGroupStreamListView.class);
        // The next page is asked for while the server can't be reached.
        AppLauncher.offline(() -> list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1), 2000);
        assertNull(findCard(page, "最早的一条"));
        // Back online, the user scrolls to the end again.
        list.scrollToPosition(0);
        AppLauncher.idleFor(500);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idleFor(3000);
        assertNotNull(findCard(page, "最早的一条"));
    }

    @Test
    public void refreshAfterAFailedRefreshLoadsTheStream() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        FansGroupDetailView2 page = openByLink(main, gid);
        BaseCardListView stream = (BaseCardListView) list(page, MemberListView.class);
        // The user refreshes while the server can't be reached.
        AppLauncher.offline(stream::refresh, 2000);
        post(cat, gid, "新来的猫");
        stream.refresh();
        AppLauncher.idleFor(2000);
        assertNotNull(findCard(page, "新来的猫"));
    }

    @Test
    public void browsesTabs() throws Exception {
        String own = newGroup("我的圈", AppPrefs.getUid());
        post(AppPrefs.getUid(), own, "普通帖");
        long picked = post(AppPrefs.getUid(), own, "精华帖");
        // Marks the second post as picked on the server before the page opens, so the 精华 tab lists
        // only that post.
        AppLauncher.call("/group/lego/select?uid=" + AppPrefs.getUid() + "&lego_id=" + picked + "&group=" + own, null);
        FansGroupDetailView2 page = openByLink(main, own);
        assertTrue(AppLauncher.showsText(list(page, MemberListView.class), "普通帖"));
        tapExact(page, "精华");
        View essence = list(page, GroupListView.class);
        assertTrue(AppLauncher.showsText(essence, "精华帖"));
        assertFalse(AppLauncher.showsText(essence, "普通帖"));
        // The host audits: the third tab lists what waits for PICK or DISS.
        tapExact(page, "待选");
        // The host's third tab lists posts that are not picked, so the ordinary post shows there.
        assertTrue(AppLauncher.showsText(list(page, AuditListView.class), "普通帖"));
    }

    @Test
    public void authorAvatarOpensPrivateChatWithAuthor() throws Exception {
        FansGroupDetailView2 page = openCatPost();
        GroupPostCardView header = AppLauncher.find(card(page, "今天的猫"), GroupPostCardView.class);
        AppLauncher.find(header, BorderImageView.class).performClick();
        // Waits until the chat view exists, then until it shows the author's name.
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        ChatView chat = AppLauncher.find(decor, ChatView.class);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(chat, "cat"));
    }

    @Test
    public void moreMenuOffersActionsByRole() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "今天的猫");
        // A member (joined earlier, on another device) who is not one of the group's auditors has
        // no 待选 tab, and no pin or pick in the menu.
        AppLauncher.call("/group/join?group=" + gid + "&uid=" + AppPrefs.getUid(), null);
        FansGroupDetailView2 page = openByLink(main, gid);
        assertNull(exact(page, "待选"));
        openMore(card(page, "今天的猫"));
        assertNotNull(exact(decor, "举报"));
        assertNull(exact(decor, "置顶"));
        assertNull(exact(decor, "设为精华"));
        tapExact(decor, "收藏");
        // The 收藏 action is checked through the theme_status.favorited flag that the server returns
        // for the user.
        assertTrue(has(firstPost(gid).getJSONObject("theme_status"), "favorited"));

        // The host of a group also pins and picks.
        main.onBackPressed();
        AppLauncher.idleFor(1000);
        String own = newGroup("我的圈", AppPrefs.getUid());
        post(AppPrefs.getUid(), own, "我的帖子");
        page = openByLink(main, own);
        openMore(card(page, "我的帖子"));
        assertNotNull(exact(decor, "置顶"));
        tapExact(decor, "设为精华");
        // A selected_at above zero is the server's mark of a picked post.
        assertTrue(firstPost(own).getJSONObject("group_status").getLong("selected_at") > 0);
    }

    @Test
    public void likesPost() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "今天的猫");
        FansGroupDetailView2 page = openByLink(main, gid);
        // Button 1 of the footer is like. The count is 1 because only this user liked the post.
        actionButton(card(page, "今天的猫"), 1).performClick();
        AppLauncher.idleFor(1000);
        JSONObject status = firstPost(gid).getJSONObject("theme_status");
        assertTrue(has(status, "liked"));
        assertEquals(1, status.getInt("likes"));
    }

    @Test
    public void showsWhoInteractedWithPost() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        // post returns the new lego_id, and cat comments on it; the heat page that button 0 opens
        // must list that comment.
        commentAs(cat, post(cat, gid, "今天的猫"), "快来看");
        FansGroupDetailView2 page = openByLink(main, gid);
        actionButton(card(page, "今天的猫"), 0).performClick();
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, WaHeatView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(GroupPageJobsTest.page(main, WaHeatView.class), "快来看"));
    }

    @Test
    public void commentsOnPost() throws Exception {
        String own = newGroup("我的圈", AppPrefs.getUid());
        post(AppPrefs.getUid(), own, "我的帖子");
        FansGroupDetailView2 page = openByLink(main, own);
        comment(main, page, card(page, "我的帖子"), "说得好");
        // The server stores the text in the first comment's answer field. The card shows it after
        // a full-width colon, as "：说得好".
        assertEquals("说得好", firstPost(own).getJSONArray("comments").getJSONObject(0).getString("answer"));
        assertTrue(AppLauncher.showsText(card(page, "我的帖子"), "：说得好"));
    }

    @Test
    public void auditorPicksPendingPost() throws Exception {
        String own = newGroup("我的圈", AppPrefs.getUid());
        long id = post(AppPrefs.getUid(), own, "待选帖");
        // The comment fills the footer's comment list, so the PICK row's place below it can be
        // checked.
        commentAs(AppPrefs.getUid(), id, "顶");
        FansGroupDetailView2 page = openByLink(main, own);
        tapExact(page, "待选");
        View audit = list(page, AuditListView.class);
        GroupPostActionBar bar = AppLauncher.find(card(audit, "待选帖"), GroupPostActionBar.class);
        // The PICK/DISS row lies inside the footer, under the comments.
        View pick = exact(bar, "PICK");
        // Both rectangles are read in window coordinates. Example: a bar at y 800 with height 200
        // means PICK must end at or above y 1000 to lie inside the footer.
        int[] at = new int[2];
        int[] barAt = new int[2];
        pick.getLocationInWindow(at);
        bar.getLocationInWindow(barAt);
        assertTrue(at[1] + pick.getHeight() <= barAt[1] + bar.getHeight());
        tapExact(bar, "PICK");
        assertEquals("PICK成功", ShadowToast.getTextOfLatestToast());
        // A picked post leaves the audit list, and the server shows it as selected.
        assertFalse(AppLauncher.showsText(audit, "待选帖"));
        assertTrue(firstPost(own).getJSONObject("group_status").getLong("selected_at") > 0);
    }

    @Test
    public void repliesToAndDeletesInlineComments() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        long id = post(cat, gid, "今天的猫");
        commentAs(cat, id, "快来看");
        FansGroupDetailView2 page = openByLink(main, gid);
        // Joins first, because a non-member who tries to comment is only asked to join (see
        // commentingAsksNonMemberToJoin).
        tapExact(page, "加入");
        WaGroupStreamCombinationCard card = card(page, "今天的猫");
        // cat's comment: copy or reply.
        tapComment(card, "快来看");
        assertNotNull(exact(decor, "复制"));
        // On someone else's comment the menu offers reply. The reply is the second comment, and
        // its refer_author is cat.
        tapExact(decor, "回复");
        sendInline(main, page, "我来了");
        JSONArray comments = firstPost(gid).getJSONArray("comments");
        assertEquals(2, comments.length());
        assertEquals("cat", comments.getJSONObject(1).getJSONObject("refer_author").getString("name"));
        // The user's own comment: copy or delete.
        tapComment(card(page, "今天的猫"), "我来了");
        // On the user's own comment the menu offers delete, which leaves only cat's comment on the
        // server.
        tapExact(decor, "删除");
        AppLauncher.idleFor(500);
        assertEquals(1, firstPost(gid).getJSONArray("comments").length());
    }

    @Test
    public void commentingAsksNonMemberToJoin() throws Exception {
        FansGroupDetailView2 page = openCatPost();
        // Button 2 of the footer is comment; for a non-member it shows a toast and the join prompt
        // instead of the input.
        actionButton(card(page, "今天的猫"), 2).performClick();
        AppLauncher.idleFor(1000);
        assertEquals("请先加入圈子~", ShadowToast.getTextOfLatestToast());
        assertNotNull(exact(decor, "加入圈子"));
    }

    @Test
    public void opensLinkImportedIntoPost() throws Exception {
        // Uploads a page that has a title and returns its url; the editor's link import must show
        // that title.
        String url = AppLauncher.call("/upload?key=cats.html", "<html><head><title>猫的百科</title></head></html>").getString("url");
        String own = newGroup("我的圈", AppPrefs.getUid());
        FansGroupDetailView2 page = openByLink(main, own);
        AppLauncher.find(page, FloatingIconButton.class).performClick();
        AppLauncher.idleFor(1000);
        tapExact(decor, "导入链接");
        AppLauncher.find(AppLauncher.find(decor, InputDialog.class), EditText.class).setText(url);
        tapExact(decor, "确定");
        // Waits until the editor shows the fetched title before typing and publishing.
        AppLauncher.idleUntil(() -> exact(decor, "猫的百科") != null);
        AppLauncher.findHint(decor, "说点什么吧...").setText("看看这个");
        tapExact(decor, "发布");
        AppLauncher.idleFor(1500);
        LinkCard link = AppLauncher.find(card(page, "看看这个"), LinkCard.class);
        assertTrue(AppLauncher.showsText(link, "猫的百科"));
        link.performClick();
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, WebPageView.class) != null);
        WebView web = AppLauncher.find(GroupPageJobsTest.page(main, WebPageView.class), WebView.class);
        // Tapping the link card opens a WebPageView that loads the same url that was imported.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recommendedGroupsCardOpensAGroup() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        newGroup("狗狗圈", newHost("dog"));
        post(cat, gid, "也去狗狗圈看看");
        FansGroupDetailView2 page = openByLink(main, gid);
        WaGroupStreamRecommendGroupView card = AppLauncher.find(page, WaGroupStreamRecommendGroupView.class);
        assertTrue(AppLauncher.showsText(card, "为你推荐"));
        // Tapping a recommended group opens a new page on top, so the test waits until topPage
        // differs from the page it started from.
        AppLauncher.find(card, WaShareUserCard.class).performClick();
        AppLauncher.idleUntil(() -> topPage() != page);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(topPage(), "狗狗圈"));
    }

    @Test
    public void bannerCardOpensItsActivity() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        // The team's tools post an activity with a banner pointing at it.
        String image = AppLauncher.call("/upload?key=banner.png", "png").getString("url");
        // The banner's jump_type activity and jump_key "9" point at the activity posted in R with
        // id 9.
        AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", cat).put("T", "{}").put("groups", new JSONArray().put(gid))
                .put("R", "周末活动||" + new JSONObject().put("type", "activity").put("id", 9).put("content", "周六一起撸猫"))
                .put("banner", new JSONObject().put("jump_type", "activity").put("jump_key", "9").put("url", image)).toString());
        FansGroupDetailView2 page = openByLink(main, gid);
        // The banner follows the post, below the screen's fold.
        RecyclerView list = AppLauncher.find(list(page, MemberListView.class), WaGroupStreamListView.class);
        // The banner comes after the post, so the list scrolls to its last item to lay the banner
        // out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Past the tap guard of the taps that opened the page.
        AppLauncher.idleFor(1000);
        WaGroupStreamBannerCard banner = AppLauncher.find(page, WaGroupStreamBannerCard.class);
        AppLauncher.find(banner, ImageView.class).performClick();
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, ActivityDetailView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(GroupPageJobsTest.page(main, ActivityDetailView.class), "周六一起撸猫"));
    }

    @Test
    public void voteCardOpensTheVotePage() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        // The team's tools post a vote of the group.
        post(cat, gid, "投票||" + new JSONObject().put("type", "vote").put("id", 12).put("content", "猫粮选哪个")
                .put("end_time", System.currentTimeMillis() + 86400000L));
        FansGroupDetailView2 page = openByLink(main, gid);
        AppLauncher.idleFor(1000);
        // The vote's end_time is one day (86,400,000 ms) after now. Its card is found by the vote
        // text, and its button by "去投票".
        AppLauncher.tapText(card(page, "猫粮选哪个"), "去投票");
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, VoteDetailView.class) != null);
        WebView web = AppLauncher.find(GroupPageJobsTest.page(main, VoteDetailView.class), WebView.class);
        // The vote page loads a url that ends with the vote id 12 and the user's uid.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/group/vote.html?id=12&uid=" + AppPrefs.getUid()));
    }

    @Test
    public void reportsLocationOnResume() throws Exception {
        // Grants coarse location and enables the network provider, which requestLocation tries
        // before gps.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager system = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No fix comes: the request is withdrawn after its wait, so the next resume can ask again.
        AppLauncher.mainController.pause().resume();
        // The first resume leaves exactly one pending single-update listener.
        assertEquals(1, shadowOf(system).getLocationUpdateListeners().size());
        // Thirty-one seconds passes LocationManager's 30000 ms TIMEOUT_MILLIS. Its timeout removes
        // the update listener and clears requesting, which the empty check relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(system).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        // With no listener waiting, the simulated fix becomes the provider's last known position,
        // so on the next resume getLastKnownLocation supplies it at once.
        shadowOf(system).simulateLocation(here);
        AppLauncher.mainController.pause().resume();
        AppLauncher.idleFor(1000);
        // The position must reach the server's user record; the latitude and longitude are
        // compared within 1e-6.
        JSONObject location = AppLauncher.call("/user/get?uid=" + AppPrefs.getUid(), null).getJSONObject("result").getJSONObject("location");
        assertEquals(31.2304, location.getDouble("latitude"), 1e-6);
        assertEquals(121.4737, location.getDouble("longitude"), 1e-6);
    }

    @Test
    public void debugIntentOpensActivity() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "周末活动||" + new JSONObject().put("type", "activity").put("id", 7).put("content", "周六一起撸猫")
                .put("end_time", System.currentTimeMillis() + 86400000L));
        Intent open = new Intent().setType("mock").putExtra("cmd", "activity").putExtra("activity", 7);
        // The team's debug build: the command needs a debuggable app and the debug password.
        main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A wrong password opens nothing; after a second, no activity page is open.
        main.onNewIntent(new Intent(open).putExtra("password", "123"));
        AppLauncher.idleFor(1000);
        assertNull(GroupPageJobsTest.page(main, ActivityDetailView.class));
        // The right password opens the detail page of activity 7, which shows its content and join
        // button.
        main.onNewIntent(new Intent(open).putExtra("password", "508508508"));
        AppLauncher.idleUntil(() -> GroupPageJobsTest.page(main, ActivityDetailView.class) != null);
        AppLauncher.idleFor(1000);
        ActivityDetailView view = GroupPageJobsTest.page(main, ActivityDetailView.class);
        assertTrue(AppLauncher.showsText(view, "周六一起撸猫"));
        assertTrue(AppLauncher.showsText(view, "参与活动"));
    }

    // ---- helpers

    /** Opens the group 猫咪圈 of another user, cat, who posted "今天的猫" in it. */
    private FansGroupDetailView2 openCatPost() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "今天的猫");
        return openByLink(main, gid);
    }

    /** A post by uid into the group, from another client; its id. */
    static long post(int uid, String gid, String text) throws Exception {
        // Posts the text as R with an empty T to one group, and returns the lego_id of the first
        // entry in result.list.
        return AppLauncher.call("/group/lego/multi/post", new JSONObject().put("uid", uid).put("R", text).put("T", "{}")
                .put("groups", new JSONArray().put(gid)).toString())
                .getJSONObject("result").getJSONArray("list").getJSONObject(0).getLong("lego_id");
    }

    static void commentAs(int uid, long lego, String text) throws Exception {
        // refer_msg_id -1 is used for a comment that replies to no message; the content is a JSON
        // string with the text under data.
        AppLauncher.call("/arena/room/lego/comment/post", new JSONObject().put("uid", uid).put("lego_id", lego)
                .put("refer_msg_id", -1).put("content", new JSONObject().put("data", text).toString()).toString());
    }

    /** The group's newest post as the server lists it for the user. */
    private static JSONObject firstPost(String gid) throws Exception {
        // sessions[0] of the group's list is the newest post, as seen by the logged-in user.
        return AppLauncher.call("/group/lego/list?group=" + gid + "&uid=" + AppPrefs.getUid(), null)
                .getJSONObject("result").getJSONArray("sessions").getJSONObject(0);
    }

    private static boolean has(JSONObject status, String flag) throws Exception {
        // getBoolean throws when the flag is missing, so a missing flag fails the test instead of
        // reading as false.
        return status.getBoolean(flag);
    }

    private static <T extends BaseCardListView> View list(View page, Class<T> type) {
        return AppLauncher.find(page, type);
    }

    /** A group of cat's with one post more than a page: the oldest, "最早的一条", is on the second page. */
    private static String groupOfMorePostsThanAPage() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        post(cat, gid, "最早的一条");
        // Adds PAGE_SIZE newer posts after the oldest one, PAGE_SIZE + 1 in all, which pushes the
        // oldest onto the second page.
        for (int i = 0; i < FansGroupRepository.PAGE_SIZE; i++) {
            post(cat, gid, "今天的猫" + i);
        }
        return gid;
    }

    /** The page opened last over the home screen. */
    private FansGroupDetailView2 topPage() {
        PageStack stack = AppLauncher.find(decor, PageStack.class);
        // The PageStack's last child is the page on top, and the group detail view is looked up
        // inside it.
        return AppLauncher.find(stack.getChildAt(stack.getChildCount() - 1), FansGroupDetailView2.class);
    }

    /** The card of the stream that shows the text. */
    static WaGroupStreamCombinationCard card(View root, String text) {
        WaGroupStreamCombinationCard card = findCard(root, text);
        // Fails with the missing text in the message instead of returning null.
        assertNotNull("no card: " + text, card);
        return card;
    }

    private static WaGroupStreamCombinationCard findCard(View view, String text) {
        if (view instanceof WaGroupStreamCombinationCard && AppLauncher.showsText(view, text)) {
            return (WaGroupStreamCombinationCard) view;
        }
        // Goes down only into shown groups, so cards on hidden tabs or covered pages are skipped;
        // the first match in child order wins.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WaGroupStreamCombinationCard found = findCard(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The footer's buttons: 0 heat, 1 like, 2 comment. */
    private static View actionButton(View card, int index) {
        // The action bar's first child is the row of footer buttons; index picks a button by its
        // place in that row.
        ViewGroup row = (ViewGroup) AppLauncher.find(card, GroupPostActionBar.class).getChildAt(0);
        return row.getChildAt(index);
    }

    static void openMore(View card) throws InterruptedException {
        // The IconButton in the card's header opens the more menu; the wait lets the menu show
        // before its items are checked.
        AppLauncher.find(AppLauncher.find(card, GroupPostCardView.class), IconButton.class).performClick();
        AppLauncher.idleFor(1000);
    }

    /** Taps the comment button, types with the keyboard up and sends. */
    static void comment(WaMainActivity main, View page, View card, String text) throws InterruptedException {
        actionButton(card, 2).performClick();
        AppLauncher.idleFor(1000);
        sendInline(main, page, text);
    }

    /**
     * The list's input bar shows once the keyboard is up, which shrinks the window as on a
     * device; then the text is typed and sent, and the keyboard goes down.
     */
    private static void sendInline(WaMainActivity main, View page, String text) throws InterruptedException {
        View list = AppLauncher.find(page, MemberListView.class);
        // Halving the window height stands in for the keyboard coming up; the window is set back
        // to full size after the send.
        main.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, main.getWindow().getDecorView().getHeight() / 2);
        AppLauncher.idleFor(1000);
        AppLauncher.find(list, EditText.class).setText(text);
        tapExact(list, "发送");
        main.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppLauncher.idleFor(1000);
    }

    /** Taps the comment row that shows the text, as a finger on its words does. */
    static void tapComment(View card, String text) throws InterruptedException {
        TextView row = AppLauncher.findText(AppLauncher.find(card, CardMessageList.class), text);
        assertNotNull("no comment: " + text, row);
        Spanned spans = (Spanned) row.getText();
        int at = spans.toString().indexOf(text);
        // The first ClickableSpan that covers the first character of the text is invoked directly,
        // as a tap on those words would do.
        spans.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(row);
        AppLauncher.idleFor(1000);
    }
}
