/*
 * Robolectric tests of a single group's pages, plus the static helpers the other group test
 * classes import. setUp only opens the home activity, so tests that need an account call logIn
 * with PHONE themselves. Each test builds hosts, members and groups on the server through newHost,
 * newMember and newGroup, drives the views, and checks toasts, texts and the server's state
 * through AppLauncher.call. Pages are reached by openByLink, by the action bar's buttons or by
 * pushing a page on AppController, and page looks them up only on the PageStack over the home
 * screen. exact matches whole texts in shown views, and tapExact climbs to a clickable parent
 * before it clicks.
 */
package cn.fenbedex.talkmoment;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.io.FileOutputStream;

import cn.fenbedex.talkmoment.chat.search.ChatSearchPage;
import cn.fenbedex.talkmoment.chat.search.SearchPage;
import cn.fenbedex.talkmoment.danmu.ViewFinder;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.MemberListView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansDetailPage;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupManageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupCardView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.NearbyLocationView;
import server.StandInServer;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.ChatView;
import unnamed.FansGroupActionBar;
import unnamed.FileUtils;
import unnamed.FloatingIconButton;
import unnamed.IconButton;
import unnamed.ImageDetailView;
import unnamed.InputDialog;
import unnamed.ThemeEditPanel;
import unnamed.UserManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group page: opening a group, joining and leaving it, its info page, special follow,
 * sharing, editing its intro and profile, chatting with its host, making and finding groups.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPageJobsTest {
    /**
     * Package-private, so GroupDirectoryJobsTest logs in with the same number.
     */
    static final String PHONE = "13800138031";
    /** The group of the home screen. */
    static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        // No login here: tests that need a user log in themselves, and the rest run signed out.
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void opensAnotherGroupByLink() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansGroupDetailView2 page = openByLink(main, gid);
        assertTrue(AppLauncher.showsText(page, "猫咪圈"));
        // Two spaces in the text; the host is the only member so far.
        assertTrue(AppLauncher.showsText(page, "成员  1"));
        // Not a member: the bar at the bottom offers to join.
        assertTrue(AppLauncher.showsText(page, "加入"));
    }

    @Test
    public void joinsGroupsAsLoggedInUser() throws Exception {
        AppLauncher.logIn(main, PHONE);
        int uid = AppPrefs.getUid();
        // The home group is joined on login.
        assertTrue(AppLauncher.call("/group/get?group=" + HOME_GROUP + "&uid=" + uid, null).getBoolean("joined"));

        String gid = newGroup("猫咪圈", newHost("cat"));
        FansGroupDetailView2 page = openByLink(main, gid);
        AppLauncher.tapText(page, "加入");
        assertEquals("加入成功~", ShadowToast.getTextOfLatestToast());
        // The join offer leaves the page once the user is a member.
        assertFalse(AppLauncher.showsText(page, "加入"));
        // created_at above 0 marks membership; a group the user left reads 0, as
        // leavesGroupFromInfoPage checks.
        assertTrue(AppLauncher.call("/group/member/status?group=" + gid + "&uid=" + uid, null).getLong("created_at") > 0);
    }

    @Test
    public void showsGroupInfoPage() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansDetailPage info = openInfo(gid);
        // Each text is the assert message, so a failure names the missing entry.
        for (String text : new String[]{"圈子资料", "猫咪圈", "邀请成员", "全体成员", "特别关注", "退出圈子"}) {
            assertTrue(text, AppLauncher.showsText(info, text));
        }
        // The members as the server lists them: the host and the user.
        tapExact(info, "全体成员");
        AppLauncher.idleUntil(() -> page(main, WaFansGroupMemberListView.class) != null);
        AppLauncher.idleFor(1000);
        assertTrue(AppLauncher.showsText(page(main, WaFansGroupMemberListView.class), "cat"));
    }

    @Test
    public void memberListThatFailsToLoadEndsItsLoading() throws Exception {
        AppLauncher.logIn(main, PHONE);
        FansDetailPage info = openInfo(newGroup("猫咪圈", newHost("cat")));
        // The tap on 全体成员 happens while offline for 1000 ms, so the member request fails; the list
        // must end on its empty text 空空如也 and not keep loading.
        AppLauncher.offline(() -> AppLauncher.click(info, "全体成员"), 1000);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(page(main, WaFansGroupMemberListView.class), "空空如也"));
    }

    @Test
    public void leavesGroupFromInfoPage() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansDetailPage info = openInfo(gid);
        tapExact(info, "退出圈子");
        // The confirm dialog is not inside the info page, so 确定 is searched on decor.
        AppLauncher.tapText(decor, "确定");
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppLauncher.call("/group/member/status?group=" + gid + "&uid=" + AppPrefs.getUid(), null).getLong("created_at"));
    }

    @Test
    public void specialFollowsGroup() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansDetailPage info = openInfo(gid);
        toggle(info, "特别关注");
        assertEquals("特别关注成功", ShadowToast.getTextOfLatestToast());
        // The server records a special follow as topped_at, which is above 0 once it is set.
        assertTrue(AppLauncher.call("/group/get?group=" + gid + "&uid=" + AppPrefs.getUid(), null).getLong("topped_at") > 0);
    }

    @Test
    public void failedSpecialFollowSetsSwitchBack() throws Exception {
        AppLauncher.logIn(main, PHONE);
        FansDetailPage info = openInfo(newGroup("猫咪圈", newHost("cat")));
        // The request goes out while the server cannot be reached; the switch goes back.
        CompoundButton follow = AppLauncher.find((View) exact(info, "特别关注").getParent(), CompoundButton.class);
        AppLauncher.clickOffline(follow);
        AppLauncher.idleFor(1500);
        // The click turned it on; after the failed request it must be off again.
        assertFalse(follow.isChecked());
    }

    @Test
    public void sharesGroupCard() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansGroupDetailView2 page = openByLink(main, gid);
        // The share button opens the group card.
        AppLauncher.find(page, FansGroupActionBar.class).shareButton.performClick();
        AppLauncher.idleUntil(() -> page(main, FansGroupCardView.class) != null);
        AppLauncher.idleFor(1500);
        FansGroupCardView card = page(main, FansGroupCardView.class);
        assertTrue(AppLauncher.showsText(card, "猫咪圈"));
        assertTrue(AppLauncher.showsText(card, "扫码加入圈子"));
        tapExact(card, "分享");
        // The share sheet and its 复制链接 entry show outside the card, so both are searched on decor.
        tapExact(decor, "链接分享");
        AppLauncher.idleUntil(() -> exact(decor, "复制链接") != null);
        tapExact(decor, "复制链接");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link ends with the group's id as its group parameter.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("group=" + gid));
        // The server's share stat names the shared group.
        assertEquals(gid, StandInServer.stats("/stats/user/group/share/post").get(0).getString("group"));
    }

    @Test
    public void editsOwnGroupIntro() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("我的圈", AppPrefs.getUid());
        FansGroupDetailView2 page = openByLink(main, gid);
        // The empty-intro placeholder; for the host it opens the edit dialog, and
        // onlyOwnerEditsIntro checks that it does not for others.
        AppLauncher.tapText(page, "这个圈子还没有简介");
        AppLauncher.findHint(decor, "修改圈子简介").setText("一起养猫");
        tapExact(decor, "确定");
        assertTrue(AppLauncher.showsText(page, "一起养猫"));
        // The new intro is stored as desc on the server.
        assertEquals("一起养猫", AppLauncher.call("/group/get?group=" + gid, null).getString("desc"));
    }

    @Test
    public void chatsWithHost() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansGroupDetailView2 page = openByLink(main, gid);
        // Tapping 私聊 opens a chat with the group's host, whose chat view offers 「TA的主页」.
        AppLauncher.tapText(page, "私聊");
        AppLauncher.idleUntil(() -> page(main, ChatView.class) != null);
        assertTrue(AppLauncher.showsText(page(main, ChatView.class), "TA的主页"));
    }

    @Test
    public void createsGroupFromSearch() throws Exception {
        AppLauncher.logIn(main, PHONE);
        SearchPage search = openSearch();
        AppLauncher.findHint(search, "搜索圈子").setText("猫咪圈");
        AppLauncher.idleFor(1500);
        // No group has the name yet, so the search offers to create one; only the intro is typed
        // in the form, so the name comes over from the search.
        AppLauncher.tapText(search, "申请建立猫咪圈");
        FansGroupEditView form = page(main, FansGroupEditView.class);
        AppLauncher.findHint(form, "圈子介绍").setText("一起养猫");
        tapExact(form, "创建");
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView2.class) != null);
        AppLauncher.idleFor(1500);
        assertTrue(AppLauncher.showsText(page(main, FansGroupDetailView2.class), "一起养猫"));
        JSONObject found = AppLauncher.call("/group/search?keywords=" + Uri.encode("猫咪圈") + "&uid=" + AppPrefs.getUid(), null)
                .getJSONArray("result").getJSONObject(0);
        // The only group named 猫咪圈 is the new one, hosted by the user.
        assertEquals(AppPrefs.getUid(), found.getJSONObject("host").getInt("uid"));
    }

    @Test
    public void searchesGroups() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        newGroup("狗狗圈", newHost("dog"));
        SearchPage search = openSearch();
        AppLauncher.findHint(search, "搜索圈子").setText("猫");
        AppLauncher.idleFor(1500);
        assertTrue(AppLauncher.showsText(search, "猫咪圈"));
        // 狗狗圈 lacks 猫, so the search leaves it out.
        assertFalse(AppLauncher.showsText(search, "狗狗圈"));
        AppLauncher.tapText(search, "猫咪圈");
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView2.class) != null);
    }

    @Test
    public void editsOwnGroupProfile() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("我的圈", AppPrefs.getUid());
        FansGroupEditView form = openEditForm(gid);
        // The title 修改圈子资料 shows the form opened for editing; its button reads 修改, not 创建.
        assertTrue(AppLauncher.showsText(form, "修改圈子资料"));
        AppLauncher.findHint(form, "设置圈子名称").setText("养猫圈");
        tapExact(form, "修改");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("养猫圈", AppLauncher.call("/group/get?group=" + gid, null).getString("name"));
    }

    @Test
    public void editingOwnPrivateGroupKeepsItPrivate() throws Exception {
        AppLauncher.logIn(main, PHONE);
        // Made directly on the server with PRIVATE visibility and a code, since newGroup makes
        // public groups only.
        String gid = AppLauncher.call("/group/post", new JSONObject().put("founder_uid", AppPrefs.getUid()).put("name", "我的圈").put("desc", "")
                .put("visibility", "PRIVATE").put("visibility_code", "喵喵").toString()).getJSONObject("group").getString("group");
        FansGroupEditView form = openEditForm(gid);
        AppLauncher.findHint(form, "圈子介绍").setText("一起养猫");
        tapExact(form, "修改");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("一起养猫", AppLauncher.call("/group/get?group=" + gid, null).getString("desc"));
        // Saving the new intro must leave the visibility PRIVATE.
        assertEquals("PRIVATE", AppLauncher.call("/group/get?group=" + gid, null).getString("visibility"));
    }

    @Test
    public void picksOwnGroupAvatar() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("我的圈", AppPrefs.getUid());
        FansGroupEditView form = openEditForm(gid);
        // Camera and storage are granted first, so the picker starts without a permission prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The avatar view, its image and its URL are private fields, read with ReflectionHelpers.
        View avatar = ReflectionHelpers.getField(form, "avatarView");
        ((View) ReflectionHelpers.getField(avatar, "avatarImage")).performClick();
        pickPicture();
        // The URL holds /files/ once the picked picture has been uploaded.
        AppLauncher.idleUntil(() -> ReflectionHelpers.<String>getField(avatar, "avatarUrl").contains("/files/"));
        tapExact(form, "修改");
        // The uploaded URL saved with 修改 is the group's avatar on the server.
        assertEquals(ReflectionHelpers.<String>getField(avatar, "avatarUrl"),
                AppLauncher.call("/group/get?group=" + gid, null).getString("avatar"));
    }

    /** The own group's edit form, from the settings action of its info page (opened by its join button). */
    private FansGroupEditView openEditForm(String gid) throws Exception {
        FansGroupDetailView2 page = openByLink(main, gid);
        // The user hosts this group, so the join button opens its info page.
        AppLauncher.find(page, FansGroupActionBar.class).joinButton.performClick();
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) != null);
        AppLauncher.idleFor(1500);
        // The info page's title-bar action opens the edit form.
        AppLauncher.find(page(main, FansDetailPage.class), TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleUntil(() -> page(main, FansGroupEditView.class) != null);
        AppLauncher.idleFor(1000);
        return page(main, FansGroupEditView.class);
    }

    /** Opens the group search page as the search icon of the message header does. */
    private SearchPage openSearch() throws InterruptedException {
        // Pushed on AppController; the fixed idle gives the page time to show before it is looked
        // up.
        AppController.getInstance().pushPage(new SearchPage(main, false));
        AppLauncher.idleFor(1000);
        return page(main, SearchPage.class);
    }

    @Test
    public void turnsGroupPushOn() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        // The 接收新内容通知 row on the info page; once it is on, the server's subscribe reads 1.
        toggle(openInfo(gid), "接收新内容通知");
        assertEquals(1, AppLauncher.call("/group/get?group=" + gid + "&uid=" + AppPrefs.getUid(), null).getInt("subscribe"));
    }

    @Test
    public void editsOwnGroupTheme() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("我的圈", AppPrefs.getUid());
        FansGroupDetailView2 page = openByLink(main, gid);
        // The edit button opens the theme panel on the group page.
        AppLauncher.find(page, FansGroupActionBar.class).editButton.performClick();
        AppLauncher.idleFor(1000);
        // The panel's swatches follow its two labels: seven background colours, the last dark.
        AppLauncher.find(page, ThemeEditPanel.class).getChildAt(2 + 6).performClick();
        // Index 2 + 6 above skips the two labels and picks the seventh swatch.
        tapExact(page, "保存");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JSONObject style = new JSONObject(AppLauncher.call("/group/get?group=" + gid, null).getString("style"));
        // style is stored as a JSON string within the group, so it is parsed again; bg holds the
        // picked colour as an int.
        assertEquals(0xFF2B2B2B, style.getInt("bg"));
    }

    @Test
    public void searchesGroupMembers() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansGroupDetailView2 page = openByLink(main, gid);
        AppLauncher.find(page, FansGroupActionBar.class).searchButton.performClick();
        AppLauncher.idleUntil(() -> page(main, ChatSearchPage.class) != null);
        ChatSearchPage search = page(main, ChatSearchPage.class);
        // The part name ca matches cat, the host and only member.
        AppLauncher.findHint(search, "搜索圈子内成员").setText("ca");
        AppLauncher.idleFor(1500);
        assertTrue(AppLauncher.showsText(search, "cat"));
    }

    @Test
    public void privateGroupAsksForItsCode() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = AppLauncher.call("/group/post", new JSONObject().put("founder_uid", newHost("cat")).put("name", "秘密圈")
                .put("visibility", "PRIVATE").put("visibility_code", "喵").toString()).getJSONObject("group").getString("group");
        FansGroupDetailView2 page = openByLink(main, gid);
        // On a private group, 加入 opens an input dialog for the code.
        AppLauncher.tapText(page, "加入");
        EditText code = AppLauncher.find(AppLauncher.find(decor, InputDialog.class), EditText.class);
        // A wrong code gives 暗号错误 and the dialog stays open, so the same field takes the right
        // code next.
        code.setText("汪");
        tapExact(decor, "确定");
        assertEquals("暗号错误", ShadowToast.getTextOfLatestToast());
        code.setText("喵");
        tapExact(decor, "确定");
        assertEquals("加入成功~", ShadowToast.getTextOfLatestToast());
        // The right code makes the user a member: created_at is above 0.
        assertTrue(AppLauncher.call("/group/member/status?group=" + gid + "&uid=" + AppPrefs.getUid(), null).getLong("created_at") > 0);
    }

    @Test
    public void onlyOwnerEditsIntro() throws Exception {
        AppLauncher.logIn(main, PHONE);
        FansGroupDetailView2 page = openByLink(main, newGroup("猫咪圈", newHost("cat")));
        AppLauncher.tapText(page, "这个圈子还没有简介");
        // For a group the user does not host, tapping the placeholder opens no dialog.
        assertNull(AppLauncher.find(decor, InputDialog.class));
    }

    @Test
    public void sortsPostsBySource() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        int cat = newMember(own, "cat");
        // The host's post comes first, and cat posts after it.
        long older = GroupPostJobsTest.post(AppPrefs.getUid(), own, "圈主的帖");
        GroupPostJobsTest.post(cat, own, "成员的帖");
        // The server's times are milliseconds: the comment comes in a later one than the posts.
        Thread.sleep(5);
        // The comment makes the host's post the one commented on last.
        GroupPostJobsTest.commentAs(cat, older, "顶");
        FansGroupDetailView2 page = openByLink(main, own);
        View list = AppLauncher.find(page, MemberListView.class);
        // 全部: the post commented on last comes first.
        AppLauncher.idleUntil(() -> above(list, "圈主的帖", "成员的帖"));
        // 时间倒序 orders by when the posts were made, so cat's later post goes on top.
        sortBy(page, "全部", "时间倒序");
        AppLauncher.idleUntil(() -> above(list, "成员的帖", "圈主的帖"));
        // 只看圈主 keeps only the host's posts.
        sortBy(page, "时间倒序", "只看圈主");
        AppLauncher.idleUntil(() -> !AppLauncher.showsText(list, "成员的帖"));
        assertTrue(AppLauncher.showsText(list, "圈主的帖"));
    }

    @Test
    public void emptyPostIsNotSent() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        // The floating button opens the post editor, and 发布 is tapped with nothing typed.
        AppLauncher.find(openByLink(main, own), FloatingIconButton.class).performClick();
        AppLauncher.idleFor(1000);
        tapExact(decor, "发布");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // No post reached the server: the group's total stays 0.
        assertEquals(0, AppLauncher.call("/group/lego/list?group=" + own + "&uid=" + AppPrefs.getUid(), null)
                .getJSONObject("result").getInt("total"));
    }

    @Test
    public void homePageShowsJoinAndNewPosts() throws Exception {
        View home = main.getMainView();
        // Signed out, the home group counts one member.
        assertTrue(AppLauncher.showsText(home, "成员  1"));
        AppLauncher.logIn(main, PHONE);
        // The login joins the home group; the home page reloads it once the profile page is closed.
        AppLauncher.idleFor(3500);
        // After the login's join, the home group counts two.
        assertTrue(AppLauncher.showsText(home, "成员  2"));
        // A post written on another device shows when the app comes to the front again.
        GroupPostJobsTest.post(AppPrefs.getUid(), HOME_GROUP, "别处写的帖");
        // Pausing and resuming the main controller brings the app back to the front, which loads
        // the new post.
        AppLauncher.mainController.pause().resume();
        AppLauncher.idleFor(1500);
        assertTrue(AppLauncher.showsText(AppLauncher.find(home, MemberListView.class), "别处写的帖"));
    }

    @Test
    public void showsOwnGroupCard() throws Exception {
        AppLauncher.logIn(main, PHONE);
        int uid = AppPrefs.getUid();
        // openCard with the user's own uid.
        FansGroupCardView card = openCard(uid);
        // The server made the user's own group on the first ask.
        JSONObject own = AppLauncher.call("/group/by/host_uid?uid=" + uid + "&host_uid=" + uid, null);
        assertEquals(uid, own.getJSONObject("host").getInt("uid"));
        assertTrue(AppLauncher.showsText(card, own.getString("name")));
        assertTrue(AppLauncher.showsText(card, "扫码加入圈子"));
        // 保存 shows on one's own card, where another member's card offers moderation instead.
        assertNotNull(exact(card, "保存"));
    }

    @Test
    public void moderatesMemberFromCard() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        // cat is a member of the group the user hosts, so cat's card shows the host's actions.
        int cat = newMember(own, "cat");
        FansGroupCardView card = openCard(cat);
        // The same status query is read after each action.
        String status = "/group/member/status?group=" + own + "&uid=" + cat;
        tapExact(card, "设为积极分子");
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // 设为积极分子 sets activated_at.
        assertTrue(AppLauncher.call(status, null).getJSONObject("result").getLong("activated_at") > 0);
        tapExact(card, "关进小黑屋");
        // 关进小黑屋 sets blocked.
        assertTrue(AppLauncher.call(status, null).getJSONObject("result").getBoolean("blocked"));
        tapExact(card, "踢出圈子");
        assertEquals("成功踢出", ShadowToast.getTextOfLatestToast());
        // 踢出圈子 removes the membership: created_at reads 0.
        assertEquals(0, AppLauncher.call(status, null).getLong("created_at"));
    }

    @Test
    public void changesOwnGroupBackground() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        FansGroupDetailView2 page = openByLink(main, own);
        // Camera and storage are granted before the background picker starts.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The header's first view is its background picture.
        AppLauncher.find(page, WaFansGroupHeaderView.class).getChildAt(0).performClick();
        tapExact(decor, "更换圈子背景");
        // pickPicture completes the picker the tap on 更换圈子背景 started.
        pickPicture();
        // The picture, uploaded, is the group's background on the server.
        AppLauncher.idleUntil(() -> uploadedBackground(own));
    }

    @Test
    public void setsOwnGroupLocation() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        // Two places whose names differ on 咖啡, so the search can keep one and drop the other.
        StandInServer.addPlace("猫咖啡馆", "幸福路1号");
        StandInServer.addPlace("狗狗公园", "幸福路2号");
        // Fine location is granted and GPS is enabled, so the location page can ask for updates.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FansGroupDetailView2 page = openByLink(main, own);
        AppLauncher.find(page, FansGroupActionBar.class).joinButton.performClick();
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) != null && exact(decor, "超级管理工具") != null);
        AppLauncher.idleFor(500);
        tapExact(page(main, FansDetailPage.class), "超级管理工具");
        AppLauncher.idleUntil(() -> page(main, FansGroupManageView.class) != null);
        tapExact(page(main, FansGroupManageView.class), "圈子所在位置");
        AppLauncher.idleUntil(() -> page(main, NearbyLocationView.class) != null);
        NearbyLocationView nearby = page(main, NearbyLocationView.class);
        AppLauncher.findHint(nearby, "搜一搜当前位置").setText("咖啡");
        // The places whose name holds the words.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(nearby, "猫咖啡馆") && !AppLauncher.showsText(nearby, "狗狗公园"));
        AppLauncher.tapText(nearby, "猫咖啡馆");
        tapExact(nearby, "保存");
        // Saving closes the location page, and the manage view then shows the place's name.
        AppLauncher.idleUntil(() -> page(main, NearbyLocationView.class) == null);
        assertTrue(AppLauncher.showsText(page(main, FansGroupManageView.class), "猫咖啡馆"));
        // The saved address comes from the place picked, 幸福路1号.
        assertEquals("幸福路1号", AppLauncher.call("/group/get?group=" + own, null).getJSONObject("location").getString("address"));
        // The page, closed before any fix came, no longer waits for one.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void opensChildGroupFromHeader() throws Exception {
        int cat = newHost("cat");
        int dog = newHost("dog");
        String parent = newGroup("猫咪圈", cat);
        String child = newGroup("小猫圈", dog);
        // The child's host applies and the parent's host accepts, each on their own device.
        JSONObject relation = new JSONObject().put("uid", dog).put("child_group", child).put("parent_group", parent);
        // dog, host of the child, sends the application.
        AppLauncher.call("/group/child/relation/application/send", relation.toString());
        // put overwrites uid with cat, the parent's host, who accepts dog's application.
        AppLauncher.call("/group/relation/application/accept", relation.put("uid", cat).put("source_uid", dog).toString());
        FansGroupDetailView2 page = openByLink(main, parent);
        // The child's name is shown in the parent's header and opens it.
        AppLauncher.tapText(AppLauncher.find(page, WaFansGroupHeaderView.class), "小猫圈");
        // Two group pages are stacked, the parent's and the child's, with the child's at index 1.
        AppLauncher.idleUntil(() -> ViewFinder.findAll(AppLauncher.find(decor, PageStack.class), FansGroupDetailView2.class).size() == 2);
        AppLauncher.idleFor(1000);
        View opened = ViewFinder.findAll(AppLauncher.find(decor, PageStack.class), FansGroupDetailView2.class).get(1);
        assertTrue(AppLauncher.showsText(opened, "小猫圈"));
    }

    @Test
    public void groupAvatarOpensInImageViewer() throws Exception {
        // Someone who may not edit the home group taps its avatar: the picture opens large.
        AppLauncher.find(AppLauncher.find(main.getMainView(), WaFansGroupHeaderView.class), BorderImageView.class).performClick();
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ImageDetailView.class) != null);
        // The viewer shows the home group's avatar URL as given by the server.
        assertEquals(AppLauncher.call("/group/get?group=" + HOME_GROUP, null).getString("avatar"),
                AppLauncher.find(decor, ImageDetailView.class).getDetailContentView().getCurrentUrl());
    }

    @Test
    public void closedOwnGroupHeaderIgnoresNewBackground() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String own = newGroup("我的圈", AppPrefs.getUid());
        WaFansGroupHeaderView header = AppLauncher.find(openByLink(main, own), WaFansGroupHeaderView.class);
        AppLauncher.back(main);
        // The header must be detached from the window before the change, so what is checked is a
        // header on a closed page.
        AppLauncher.idleUntil(() -> !header.isAttachedToWindow());
        ImageView background = (ImageView) header.getChildAt(0);
        Drawable shown = background.getDrawable();
        // The picker hands the user's new background over; the closed page's header keeps its picture.
        UserManager.getInstance().setAvatarUrl(AppLauncher.call("/group/get?group=" + HOME_GROUP, null).getString("avatar"));
        AppLauncher.idleFor(1000);
        // The same Drawable object: the closed header loaded nothing.
        assertSame(shown, background.getDrawable());
    }

    @Test
    public void savesAPictureFromTheImageViewer() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLauncher.find(AppLauncher.find(main.getMainView(), WaFansGroupHeaderView.class), BorderImageView.class).performClick();
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ImageDetailView.class) != null);
        ImageDetailView viewer = AppLauncher.find(decor, ImageDetailView.class);
        // The viewer's save button, beside the picture.
        AppLauncher.find(viewer, IconButton.class).performClick();
        // The directory FileUtils saves pictures to; the test expects exactly one file there.
        File saved = new File(FileUtils.getImageSaveDir());
        AppLauncher.idleUntil(() -> saved.list().length == 1);
        try (InputStream served = new URL(viewer.getDetailContentView().getCurrentUrl()).openStream()) {
            // The saved file's bytes equal what the viewer's URL serves.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.listFiles()[0].toPath()));
        }
    }

    @Test
    public void turnsGroupPushOnFromHeader() throws Exception {
        AppLauncher.logIn(main, PHONE);
        String gid = newGroup("猫咪圈", newHost("cat"));
        // The user joins by a direct call, so the page opens as a member who has not seen it yet.
        AppLauncher.call("/group/join?group=" + gid + "&uid=" + AppPrefs.getUid(), null);
        // A member opening the group for the first time is offered its push.
        toggle(openByLink(main, gid), "接收该圈子的新内容推送");
        // Turning on the header's offer sets subscribe to 1 on the server.
        assertEquals(1, AppLauncher.call("/group/get?group=" + gid + "&uid=" + AppPrefs.getUid(), null).getInt("subscribe"));
    }

    /** Taps the first tab again (it names the sort in force) and picks another sort. */
    private void sortBy(View page, String shown, String sort) throws InterruptedException {
        // The first tab shows the sort in force and opens the sort choices.
        tapExact(page, shown);
        // The sort choices show outside the page, so they are searched on decor.
        tapExact(decor, sort);
    }

    /** Whether both texts show, the first above the second. */
    private static boolean above(View root, String first, String second) {
        TextView one = AppLauncher.findText(root, first);
        TextView two = AppLauncher.findText(root, second);
        int[] a = new int[2];
        int[] b = new int[2];
        // If either text is missing the answer is false, so an idleUntil on it keeps waiting.
        if (one == null || two == null) {
            return false;
        }
        one.getLocationOnScreen(a);
        two.getLocationOnScreen(b);
        // Compares the y coordinates on screen; the smaller one is higher.
        return a[1] < b[1];
    }

    /** The group card of a user, built as the drawer's own entry (MinePageView) builds it. */
    private FansGroupCardView openCard(int uid) throws InterruptedException {
        FansGroupCardView card = new FansGroupCardView(main);
        // The uid is set before the card opens, so it loads that user's group.
        card.setUid(uid);
        AppController.getController().openPage(card);
        // Either 保存 (one's own card) or 关进小黑屋 (a host looking at a member) shows that the card has
        // loaded.
        AppLauncher.idleUntil(() -> exact(card, "保存") != null || exact(card, "关进小黑屋") != null);
        AppLauncher.idleFor(500);
        return card;
    }

    /** In the picture picker the app started, the user picks the first picture of the device. */
    private void pickPicture() throws Exception {
        // A 16×16 PNG in the app's external pictures directory is the only picture on the device.
        File picture = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cat.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker activity is built from the intent the app started it with.
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        WaPictureSelectActivity picker = Robolectric.buildActivity(WaPictureSelectActivity.class, started).setup().get();
        // The picker in turn starts the image grid for a result.
        Intent gridIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gridIntent).setup().get();
        // Position 0 selects the first picture.
        AppLauncher.find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        // The grid's result code and intent are handed back to the picker, which passes the
        // picture on to the app.
        shadowOf(picker).receiveResult(gridIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
    }

    private static boolean uploadedBackground(String gid) {
        try {
            // The background URL holds /files/ once the upload has reached the group.
            return AppLauncher.call("/group/get?group=" + gid, null).getString("background").contains("/files/");
        } catch (Exception e) {
            // The check is a boolean lambda, so the checked exception from call is rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Flips the switch of the row with this label. */
    static void toggle(View root, String label) throws InterruptedException {
        // The switch is found in the label's parent, that is, its row.
        AppLauncher.find((View) exact(root, label).getParent(), CompoundButton.class).performClick();
        // A fixed idle after the click, so the request can finish before the test checks.
        AppLauncher.idleFor(1000);
    }

    /** Logged in: opens the group, joins it and opens its info page from the top bar. */
    private FansDetailPage openInfo(String gid) throws Exception {
        FansGroupDetailView2 page = openByLink(main, gid);
        // 加入 joins the group first; the bar's join button, pressed after that, opens the info
        // page.
        AppLauncher.tapText(page, "加入");
        AppLauncher.find(page, FansGroupActionBar.class).joinButton.performClick();
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) != null);
        AppLauncher.idleFor(1500);
        return page(main, FansDetailPage.class);
    }

    // ---- helpers the group test classes share

    /** Opens the group as a link to it does (talkmoment://...?group=ID) and waits for its page. */
    static FansGroupDetailView2 openByLink(WaMainActivity main, String gid) throws InterruptedException {
        // The link goes to onNewIntent as an ACTION_VIEW with the group id in the query.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("talkmoment://app.example/group?group=" + gid)));
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView2.class) != null);
        AppLauncher.idleFor(1000);
        return page(main, FansGroupDetailView2.class);
    }

    /** The first view of the type on the pages opened over the home screen. */
    static <T extends View> T page(WaMainActivity main, Class<T> type) {
        PageStack stack = AppLauncher.find(main.getWindow().getDecorView(), PageStack.class);
        // null when no PageStack is on the window; otherwise the first view of the type in it, or
        // null.
        return stack == null ? null : AppLauncher.find(stack, type);
    }

    /** Taps the view showing exactly this text (or its nearest clickable parent). */
    static void tapExact(View root, String text) throws InterruptedException {
        View view = exact(root, text);
        // Fails the test, naming the text, when no shown view holds exactly that text.
        assertNotNull("not shown: " + text, view);
        // Climbs while the view has no click listener; if it reaches the root, the root is clicked
        // anyway.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // A fixed idle after each tap, so toasts and pages can follow before the next step.
        AppLauncher.idleFor(600);
    }

    static TextView exact(View view, String text) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // Whole-text equality, so 加入 does not match 加入成功~.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = exact(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A user of another device (signed in with QQ), as the host of groups. */
    static int newHost(String openid) throws Exception {
        // Third-party login with platform qq; the openid is also the nickname, which is the name
        // tests look for on screen, such as cat.
        return AppLauncher.call("/user/third/party/login", "{\"platform\":\"qq\",\"openid\":\"" + openid + "\",\"nickname\":\"" + openid + "\"}")
                .getJSONObject("result").getInt("uid");
    }

    /** A user of another device who has joined the group there. */
    static int newMember(String gid, String openid) throws Exception {
        int uid = newHost(openid);
        // The join is a server call with the new user's uid, not the logged-in user's.
        AppLauncher.call("/group/join?group=" + gid + "&uid=" + uid, null);
        return uid;
    }

    /** A public group made by the host on another device; its id. */
    static String newGroup(String name, int host) throws Exception {
        // Empty desc, which the group page shows as 这个圈子还没有简介.
        return AppLauncher.call("/group/post", new JSONObject().put("founder_uid", host).put("name", name).put("desc", "")
                .put("visibility", "PUBLIC").toString()).getJSONObject("group").getString("group");
    }
}
