/*
 * Robolectric tests of a group's profile page (FansDetailPage) and the screens reached from it:
 * admin places, member titles, invites, the super-admin tools (FansGroupManageView), tags and
 * topic rankings, plus the official-account search in FansGroupUtils. Each test logs in with
 * GroupPageJobsTest's phone and reads the user's uid. openInfo opens a group by link, joins it if
 * the bar offers to, and opens the profile page; openTools goes on from there to the tools. Server
 * calls through AppLauncher.call act for other users or hosts and read back group state.
 * StandInServer adds topics, beans, sources and official accounts, and counts requests, so some
 * tests can check that nothing was sent.
 */
package cn.fenbedex.talkmoment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.home.user.fans.detail.AddTopicPage;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansDetailPage;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupManageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupUtils;
import cn.fenbedex.talkmoment.home.user.fans.detail.GroupTagsView;
import cn.fenbedex.talkmoment.home.user.fans.detail.MemberTitleGrantView;
import cn.fenbedex.talkmoment.home.user.fans.detail.TopicTagLayout;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaAwardMemberTitleDisplayView;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaMemberTitleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaGroupAdminView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberItemShellBaseView;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupCardView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.topic.rank.GroupRankView;
import cn.fenbedex.talkmoment.topic.rank.WaGroupRankItemView;
import cn.fenbedex.talkmoment.topic.rank.WaTop3GroupView;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import server.StandInServer;
import unnamed.FansGroupActionBar;
import unnamed.InputDialog;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.exact;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newMember;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.page;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A group's profile page and its tools: admins, titles, invites, the roles' rows, the super-admin
 * tools (visibility and code, profile, sharing, sources, titles, quitting), tags and their rank
 * lists with gifts, and the official-account search.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminJobsTest {
    private WaMainActivity main;
    private View decor;
    /**
     * Set in setUp after login; tests compare it against auditor and member uids from the server.
     */
    private int uid;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // The same account as GroupPageJobsTest, whose helpers this class uses.
        AppLauncher.logIn(main, GroupPageJobsTest.PHONE);
        uid = AppPrefs.getUid();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void becomesGroupAdmin() throws Exception {
        // cat hosts the group, so the user is a plain member after openInfo joins it.
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansDetailPage info = openInfo(gid);
        tapExact(AppLauncher.find(info, WaGroupAdminView.class), "空位");
        assertTrue(AppLauncher.showsText(decor, "恭喜你成为猫咪圈圈子的管理员，获得圈子投稿的PICK权限"));
        assertEquals(uid, auditors(gid).getJSONObject(0).getInt("uid"));
        assertNotNull(exact(info, "退出管理员"));
    }

    @Test
    public void asksForAdminPlaceWhenAllAreTaken() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        // Five members fill the admin places, so the user's tap hits a full place and only sends
        // an application.
        for (int i = 0; i < 5; i++) {
            addAuditor(gid, newMember(gid, "cat" + i));
        }
        FansDetailPage info = openInfo(gid);
        tapExact(AppLauncher.find(info, WaGroupAdminView.class), "已满");
        assertTrue(AppLauncher.showsText(decor, "已申请成为猫咪圈圈子的管理员"));
        // An admin leaves on their device: the place is the user's.
        AppLauncher.call("/group/auditor/leave", new JSONObject().put("group", gid).put("auditor_uid", auditors(gid).getJSONObject(0).getInt("uid")).toString());
        assertEquals(uid, auditors(gid).getJSONObject(4).getInt("uid"));
    }

    @Test
    public void removesAdmin() throws Exception {
        // newGroup with the user's uid makes the user the founder, who may remove admins and open
        // the tools.
        String own = newGroup("我的圈", uid);
        addAuditor(own, newMember(own, "cat"));
        FansDetailPage info = openInfo(own);
        // The long press opens the confirmation dialog, whose text is tapped next.
        longPressAdmin(info, "cat");
        tapExact(decor, "确认删除该管理员吗？");
        assertEquals("删除成功~~", ShadowToast.getTextOfLatestToast());
        assertEquals(0, auditors(own).length());
    }

    @Test
    public void adminWhoLeftIsNotReportedRemoved() throws Exception {
        String own = newGroup("我的圈", uid);
        int cat = newMember(own, "cat");
        addAuditor(own, cat);
        FansDetailPage info = openInfo(own);
        longPressAdmin(info, "cat");
        // The admin leaves the place on their own device first, so the removal is refused.
        AppLauncher.call("/group/auditor/leave", new JSONObject().put("group", own).put("auditor_uid", cat).toString());
        tapExact(decor, "确认删除该管理员吗？");
        assertNotEquals("删除成功~~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsMembersTitles() throws Exception {
        int cat = newHost("cat");
        String gid = newGroup("猫咪圈", cat);
        // The user joins directly on the server, so openInfo finds no 加入 button to tap.
        AppLauncher.call("/group/join?group=" + gid + "&uid=" + uid, null);
        // The host gives the user a title on their device.
        AppLauncher.call("/group/user/award/title/post", new JSONObject().put("uid", cat).put("group", gid)
                .put("members", new JSONArray().put(uid)).put("title", "铲屎官").toString());
        FansDetailPage info = openInfo(gid);
        WaMemberTitleView titles = AppLauncher.find(info, WaMemberTitleView.class);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(titles, "铲屎官"));
        // Tapping the 1 in the titles row opens the page that lists titled members.
        tapExact(titles, "1");
        AppLauncher.idleUntil(() -> page(main, WaAwardMemberTitleDisplayView.class) != null);
        assertTrue(AppLauncher.showsText(page(main, WaAwardMemberTitleDisplayView.class), "铲屎官"));
    }

    @Test
    public void invitesMembers() throws Exception {
        FansDetailPage info = openInfo(newGroup("猫咪圈", newHost("cat")));
        tapExact(info, "邀请成员");
        AppLauncher.idleUntil(() -> page(main, FansGroupCardView.class) != null
                && AppLauncher.showsText(page(main, FansGroupCardView.class), "扫码加入圈子"));
        assertTrue(AppLauncher.showsText(page(main, FansGroupCardView.class), "猫咪圈"));
    }

    @Test
    public void memberSeesNoRowsOfTheRoles() throws Exception {
        FansDetailPage info = openInfo(newGroup("猫咪圈", newHost("cat")));
        // Not the owner nor an admin, and no uid of the team: no tools, no source management.
        for (String row : new String[]{"超级管理工具", "外部内容源管理", "退出管理员"}) {
            assertNull(row, exact(info, row));
        }
    }

    @Test
    public void quitsAdmin() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        FansDetailPage info = openInfo(gid);
        tapExact(AppLauncher.find(info, WaGroupAdminView.class), "空位");
        tapExact(info, "退出管理员");
        AppLauncher.tapText(decor, "确定");
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, auditors(gid).length());
    }

    @Test
    public void opensSuperAdminTools() throws Exception {
        FansGroupManageView tools = openTools(newGroup("我的圈", uid));
        // All nine rows must be present for the founder; the row text names any missing one in the
        // failure.
        for (String row : new String[]{"公开圈子", "圈子资料", "标签", "内容源", "公开为其他圈子的内容源", "圈子关系",
                "加精帖自动投稿到父圈", "圈子所在位置", "专属头衔授予"}) {
            assertNotNull(row, exact(tools, row));
        }
        // The owner is no super admin who could quit.
        assertNull(exact(tools, "退出超管"));
    }

    @Test
    public void makesGroupPrivateWithCode() throws Exception {
        String own = newGroup("我的圈", uid);
        FansGroupManageView tools = openTools(own);
        // Switching 公开圈子 off asks for confirmation, makes the group PRIVATE on the server, and
        // then adds the 设置暗号 row.
        toggle(tools, "公开圈子");
        assertTrue(AppLauncher.showsText(decor, "不公开圈子，该圈子无法被搜索和推荐"));
        AppLauncher.idleUntil(() -> exact(tools, "设置暗号") != null);
        assertEquals("PRIVATE", AppLauncher.call("/group/get?group=" + own, null).getString("visibility"));
        tapExact(tools, "设置暗号");
        // The code is typed into the dialog's EditText before 确定 is tapped.
        AppLauncher.find(AppLauncher.find(decor, InputDialog.class), EditText.class).setText("喵");
        tapExact(AppLauncher.find(decor, InputDialog.class), "确定");
        assertEquals("暗号设置成功", ShadowToast.getTextOfLatestToast());
        // Another user joins with the code only.
        int dog = newHost("dog");
        // Without the code the join is refused with 暗号错误. With the URI-encoded code err_no is 0.
        assertEquals("暗号错误", AppLauncher.call("/group/join?group=" + own + "&uid=" + dog, null).getString("err_msg"));
        assertEquals(0, AppLauncher.call("/group/join?group=" + own + "&uid=" + dog + "&visibility_code=" + android.net.Uri.encode("喵"), null).getInt("err_no"));
    }

    @Test
    public void confirmingPrivateAsksForCode() throws Exception {
        FansGroupManageView tools = openTools(newGroup("我的圈", uid));
        // Confirming the switch to private must open the InputDialog for the secret code.
        toggle(tools, "公开圈子");
        AppLauncher.tapText(decor, "确定");
        AppLauncher.idleFor(500);
        assertNotNull(AppLauncher.find(decor, InputDialog.class));
    }

    @Test
    public void failedVisibilityChangeIsNotSentAgain() throws Exception {
        String own = newGroup("我的圈", uid);
        FansGroupManageView tools = openTools(own);
        // The request goes out while the server cannot be reached; the switch goes back and asks nothing more.
        CompoundButton visible = AppLauncher.find((View) exact(tools, "公开圈子").getParent(), CompoundButton.class);
        AppLauncher.clickOffline(visible);
        AppLauncher.idleFor(1500);
        // After the failure the switch must be back on, no visibility request may have reached the
        // server, and the group must stay PUBLIC.
        assertTrue(visible.isChecked());
        assertEquals(0, StandInServer.requests("/group/visibility/put"));
        assertEquals("PUBLIC", AppLauncher.call("/group/get?group=" + own, null).getString("visibility"));
    }

    @Test
    public void emptySecretCodeIsRefused() throws Exception {
        // The group is created already PRIVATE with a code, so the tools show 设置暗号 straight away.
        String own = AppLauncher.call("/group/post", new JSONObject().put("founder_uid", uid).put("name", "秘密圈")
                .put("visibility", "PRIVATE").put("visibility_code", "喵").toString()).getJSONObject("group").getString("group");
        tapExact(openTools(own), "设置暗号");
        // Confirming with the field left empty must be stopped before any request: the toast is
        // shown and the server counts no code request.
        tapExact(AppLauncher.find(decor, InputDialog.class), "确定");
        assertEquals("暗号不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandInServer.requests("/group/visibility/code/put"));
    }

    @Test
    public void editsProfileFromTools() throws Exception {
        String own = newGroup("我的圈", uid);
        tapExact(openTools(own), "圈子资料");
        AppLauncher.idleUntil(() -> page(main, FansGroupEditView.class) != null);
        // The form is waited for and then given a second, so its fields are filled before the name
        // is replaced.
        AppLauncher.idleFor(1000);
        FansGroupEditView form = page(main, FansGroupEditView.class);
        AppLauncher.findHint(form, "设置圈子名称").setText("养猫圈");
        tapExact(form, "修改");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("养猫圈", AppLauncher.call("/group/get?group=" + own, null).getString("name"));
    }

    @Test
    public void setsSharingSwitches() throws Exception {
        String own = newGroup("我的圈", uid);
        FansGroupManageView tools = openTools(own);
        toggle(tools, "公开为其他圈子的内容源");
        toggle(tools, "加精帖自动投稿到父圈");
        // with_parents_total=true is passed with the query that reads both sharing flags.
        JSONObject group = AppLauncher.call("/group/get?group=" + own + "&with_parents_total=true", null);
        assertTrue(group.getJSONObject("observe_status").getBoolean("can_observed"));
        assertTrue(group.getJSONObject("relation_status").getBoolean("can_contribute_parent"));
    }

    @Test
    public void listsContentSources() throws Exception {
        String own = newGroup("我的圈", uid);
        // One group is linked as a content source of the user's group, so the 内容源 row shows the
        // count 1.
        StandInServer.takeInPosts(own, newGroup("猫咪日报", newHost("cat")));
        FansGroupManageView tools = openTools(own);
        assertTrue(AppLauncher.showsText((View) exact(tools, "内容源").getParent(), "1"));
        tapExact(tools, "内容源");
        AppLauncher.idleUntil(() -> page(main, WaFansGroupSourceManageView.class) != null
                && AppLauncher.showsText(page(main, WaFansGroupSourceManageView.class), "猫咪日报"));
    }

    @Test
    public void grantsMemberTitle() throws Exception {
        String own = newGroup("我的圈", uid);
        int cat = newMember(own, "cat");
        tapExact(openTools(own), "专属头衔授予");
        AppLauncher.idleUntil(() -> page(main, MemberTitleGrantView.class) != null
                && AppLauncher.showsText(page(main, MemberTitleGrantView.class), "cat"));
        MemberTitleGrantView grant = page(main, MemberTitleGrantView.class);
        // cat is selected first; the title bar's action button then opens the dialog for the
        // title.
        AppLauncher.tapText(grant, "cat");
        AppLauncher.find(grant, TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleFor(600);
        AppLauncher.find(AppLauncher.find(decor, InputDialog.class), EditText.class).setText("铲屎官");
        tapExact(AppLauncher.find(decor, InputDialog.class), "确定");
        assertEquals("授予成功", ShadowToast.getTextOfLatestToast());
        // The first of up to five entries from start_created_at 0 must be cat with the new title.
        JSONObject titled = AppLauncher.call("/group/user/award/title/list?group=" + own + "&start_created_at=0&limit=5", null)
                .getJSONObject("result").getJSONArray("list").getJSONObject(0);
        assertEquals(cat, titled.getInt("uid"));
        assertEquals("铲屎官", titled.getJSONObject("title").getString("name"));
    }

    @Test
    public void quitsSuperAdmin() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        // The user takes the empty place in cat's group and becomes its first admin.
        tapExact(AppLauncher.find(openInfo(gid), WaGroupAdminView.class), "空位");
        // The first admin is the group's super admin: the page opened again offers the tools.
        tapExact(decor, "知道了");
        main.onBackPressed();
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) == null);
        // The profile page is opened again from the group page that stays open; openInfo would
        // open the group anew instead.
        FansGroupManageView tools = openTools(infoOf(page(main, FansGroupDetailView2.class)));
        // 退出超管 is offered to this super admin, unlike the founder in opensSuperAdminTools.
        tapExact(tools, "退出超管");
        AppLauncher.tapText(decor, "确定");
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, auditors(gid).length());
    }

    @Test
    public void addsGroupTag() throws Exception {
        // Two topics in one category, so the add page lists both; only 猫 is chosen.
        int cat = StandInServer.addTopic("萌宠", "猫");
        StandInServer.addTopic("萌宠", "狗");
        String own = newGroup("我的圈", uid);
        GroupTagsView tags = AppLauncher.find(openTools(own), GroupTagsView.class);
        TopicTagLayout layout = AppLauncher.find(tags, TopicTagLayout.class);
        // The add button follows the tags.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        // Waiting for 狗 as well makes sure the whole topic list has loaded before 猫 is tapped.
        AppLauncher.idleUntil(() -> page(main, AddTopicPage.class) != null && exact(page(main, AddTopicPage.class), "狗") != null);
        tapExact(page(main, AddTopicPage.class), "猫");
        main.onBackPressed();
        AppLauncher.idleUntil(() -> page(main, AddTopicPage.class) == null);
        assertTrue(AppLauncher.showsText(tags, "猫"));
        JSONArray topics = AppLauncher.call("/group/get?group=" + own, null).getJSONArray("topics");
        // The chosen topic is saved as the group's first topic.
        assertEquals(cat, topics.getJSONObject(0).getInt("id"));
    }

    /** Tags the user's group and three others with the topic 猫 and opens its ranking; gives the topic's id. */
    private int openRankOfFourGroups() throws Exception {
        // Four groups are tagged with 猫 in all: the user's and three hosted by others.
        int topic = StandInServer.addTopic("萌宠", "猫");
        String own = newGroup("我的圈", uid);
        tag(own, topic);
        for (String name : new String[]{"猫咪圈", "喵星人", "猫奴圈"}) {
            tag(newGroup(name, newHost(name)), topic);
        }
        // The user gets 10 beans to give gifts on the ranking.
        StandInServer.giveBeans(uid, 10);
        // Tapping the 猫 tag in the tools opens that topic's ranking; 猫奴圈 is the last group created
        // and is waited for.
        tapExact(openTools(own), "猫");
        AppLauncher.idleUntil(() -> page(main, GroupRankView.class) != null && AppLauncher.showsText(page(main, GroupRankView.class), "猫奴圈"));
        return topic;
    }

    @Test
    public void ranksTaggedGroupsAndGivesGift() throws Exception {
        int topic = openRankOfFourGroups();
        GroupRankView rank = page(main, GroupRankView.class);
        assertTrue(AppLauncher.showsText(rank, "猫榜单"));
        // The fourth group is the list's first row: 打榜, 送花花, 赠送.
        View row = exact(rank, "猫奴圈");
        // Walks up from the name's text view to the row view that holds the rank button.
        while (!(row instanceof WaGroupRankItemView)) {
            row = (View) row.getParent();
        }
        ((WaGroupRankItemView) row).getRankTopBtn().performClick();
        AppLauncher.idleFor(1000);
        ((View) exact(rank, "送花花").getParent()).requestFocus();
        tapExact(rank, "赠送");
        // The user starts with 10 beans and is expected to have 7 left after the gift.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(rank, "剩余聊豆: 7"));
        JSONObject first = AppLauncher.call("/group/topics/get/topic?topic_id=" + topic, null).getJSONObject("result")
                .getJSONArray("groups").getJSONObject(0);
        assertEquals("猫奴圈", first.getString("name"));
        // After the gift 猫奴圈 is expected first in the topic's groups, with a score of 9.
        assertEquals(9, first.getInt("score"));
    }

    /** The avatars of the top three sit inside their podium frames. */
    @Test
    public void podiumAvatarsSitInTheirFrames() throws Exception {
        openRankOfFourGroups();
        WaTop3GroupView podium = AppLauncher.find(page(main, GroupRankView.class), WaTop3GroupView.class);
        // The first, second and third place, each an avatar in its frame.
        for (int place = 0; place < 3; place++) {
            // Each avatar's top must not be negative, so it is not pushed above its frame.
            assertTrue(AppLauncher.find(podium.getChildAt(place), BorderImageView.class).getTop() >= 0);
        }
    }

    @Test
    public void findsOfficialAccountLink() throws Exception {
        StandInServer.addOfficialAccount("猫咪日报", "http://mp.example/profile?id=7&from=search");
        String[] link = new String[1];
        FansGroupUtils.searchLink("猫咪", new cn.fenbedex.corelib.core.ResultCallback<String>() {
            @Override
            public void onResult(Exception e, String result) {
                // String.valueOf turns a null result into the text "null", so the wait below ends
                // even then and the assertion fails instead of waiting.
                link[0] = String.valueOf(result);
            }
        });
        AppLauncher.idleUntil(() -> link[0] != null);
        assertEquals("http://mp.example/profile?id=7&from=search", link[0]);
    }

    // ---- helpers

    /** Opens the group, joins it where the bar offers to, and opens its profile page from the top bar. */
    private FansDetailPage openInfo(String gid) throws Exception {
        FansGroupDetailView2 page = openByLink(main, gid);
        // Joins only when the bar offers to, so groups that the user founded or already joined are
        // opened as they are.
        if (exact(page, "加入") != null) {
            tapExact(page, "加入");
        }
        return infoOf(page);
    }

    /** The profile page of the group page's group, from its top bar. */
    private FansDetailPage infoOf(FansGroupDetailView2 page) throws Exception {
        // The action bar's joinButton is what opens the profile page here.
        AppLauncher.find(page, FansGroupActionBar.class).joinButton.performClick();
        // 邀请成员 marks a loaded page; the extra second lets the role-dependent rows arrive.
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) != null && exact(page(main, FansDetailPage.class), "邀请成员") != null);
        AppLauncher.idleFor(1000);
        return page(main, FansDetailPage.class);
    }

    /** Long-presses the admin's cell in the admin row of the profile page. */
    private static void longPressAdmin(FansDetailPage info, String name) throws InterruptedException {
        View cell = exact(AppLauncher.find(info, WaGroupAdminView.class), name);
        // Walks up to the cell view that handles the long press; a long press on the name alone
        // would not open the dialog.
        while (!(cell instanceof WaMemberItemShellBaseView)) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        AppLauncher.idleFor(600);
    }

    /** The super-admin tools of the group, from its profile page. */
    private FansGroupManageView openTools(String gid) throws Exception {
        // The gid form opens the profile page first; the other form starts from a page that is
        // already open.
        return openTools(openInfo(gid));
    }

    private FansGroupManageView openTools(FansDetailPage info) throws Exception {
        // 超级管理工具 appears only after the user's role has loaded, so the test waits for it.
        AppLauncher.idleUntil(() -> exact(info, "超级管理工具") != null);
        tapExact(info, "超级管理工具");
        AppLauncher.idleUntil(() -> page(main, FansGroupManageView.class) != null);
        AppLauncher.idleFor(1000);
        return page(main, FansGroupManageView.class);
    }

    private JSONArray auditors(String gid) throws Exception {
        // The group's current admins as the server holds them, read fresh on every call.
        return AppLauncher.call("/group/get?group=" + gid, null).getJSONArray("auditors");
    }

    /** The member takes an admin place on their own device. */
    private static void addAuditor(String gid, int member) throws Exception {
        // Done directly on the server, as if the member took the place on their own device.
        AppLauncher.call("/group/auditor/add", new JSONObject().put("group", gid).put("auditor_uid", member).toString());
    }

    /** The group's host tags it with the topic on their device. */
    private static void tag(String gid, int topic) throws Exception {
        // Adds the single topic to the group on the server, as the host would.
        AppLauncher.call("/group/topics/add", new JSONObject().put("group", gid).put("topics", new JSONArray().put(topic)).toString());
    }
}
