/*
 * Robolectric tests that drive the group directory screens and check each result twice, on screen
 * and through server calls made with AppLauncher.call. setUp opens the home activity and logs in
 * with GroupPageJobsTest.PHONE, and tearDown closes the activity. Each test builds its hosts,
 * groups and relations with the helpers imported from GroupPageJobsTest. It then reaches a page by
 * pushing it on AppController or by the host's path in openRelations. Views are found with page,
 * which looks only at the stacked pages, and with exact, which matches whole texts in shown views;
 * relatedChildren reads the server's child list to confirm what the UI did.
 */
package cn.fenbedex.talkmoment;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.chat.search.RelatedGroupSelectorView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansDetailPage;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupManageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AllMyJoinedGroupsView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansAlbumView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupPage;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupRelationshipView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaImagesFlowCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaVideoFlowCard;
import server.StandInServer;
import unnamed.FansGroupActionBar;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.exact;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.page;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The group directory: relations between groups, the discovery page and its categories, the
 * user's own group lists and a group's album. The pages nothing in the app opens (the discovery
 * page, the group list, the album) are pushed as the app pushes its other pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDirectoryJobsTest {
    /**
     * The activity opened in setUp; page lookups go through its window, and tearDown closes it.
     */
    private WaMainActivity main;
    /**
     * The activity's decor view, for texts shown outside any one page, such as the 超级管理工具 entry.
     */
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // After this login, AppPrefs.getUid is the user id that own groups and later server calls
        // use.
        AppLauncher.logIn(main, GroupPageJobsTest.PHONE);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void removesChildGroup() throws Exception {
        // The user hosts 猫咪圈; dog hosts 小猫圈, which is made its child before the page opens.
        String own = newGroup("猫咪圈", AppPrefs.getUid());
        int dog = newHost("dog");
        String child = newGroup("小猫圈", dog);
        // One JSON object serves both requests: first dog sends the child application, then the
        // accept goes out with uid changed to the user and source_uid naming dog as the applicant.
        JSONObject relation = new JSONObject().put("uid", dog).put("child_group", child).put("parent_group", own);
        AppLauncher.call("/group/child/relation/application/send", relation.toString());
        AppLauncher.call("/group/relation/application/accept", relation.put("uid", AppPrefs.getUid()).put("source_uid", dog).toString());
        WaFansGroupRelationshipView relations = openRelations(own);
        // The relations page loads its list after it opens, so the child's name is awaited before
        // 解除关系 is tapped.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(relations, "小猫圈"));
        tapExact(relations, "解除关系");
        assertEquals("解除关系成功", ShadowToast.getTextOfLatestToast());
        assertFalse(AppLauncher.showsText(relations, "小猫圈"));
        // The server's list for own must be empty too, not just the screen.
        assertEquals(0, relatedChildren(own).length());
    }

    @Test
    public void takesGroupAsChild() throws Exception {
        String own = newGroup("猫咪圈", AppPrefs.getUid());
        int dog = newHost("dog");
        String child = newGroup("小猫圈", dog);
        // Nothing relates the two groups yet; the user asks from the relations page.
        WaFansGroupRelationshipView relations = openRelations(own);
        // The first 添加 is the one of the group's children.
        tapExact(relations, "添加");
        // page returns the first selector on the stack, the one 添加 just pushed.
        RelatedGroupSelectorView selector = page(main, RelatedGroupSelectorView.class);
        // The part name 小猫 is typed; 收为子圈 appears only once a result row for 小猫圈 shows.
        AppLauncher.findHint(selector, "搜索要收编的圈子").setText("小猫");
        AppLauncher.idleUntil(() -> exact(selector, "收为子圈") != null);
        tapExact(selector, "收为子圈");
        assertEquals("申请已发送", ShadowToast.getTextOfLatestToast());
        // The other host accepts on their device: the group is a child now.
        AppLauncher.call("/group/relation/application/accept", new JSONObject().put("uid", dog).put("child_group", child)
                .put("parent_group", own).put("source_uid", AppPrefs.getUid()).toString());
        // own had no children before, so index 0 is the child just accepted.
        assertEquals(child, relatedChildren(own).getJSONObject(0).getString("group"));
    }

    @Test
    public void discoversGroups() throws Exception {
        String cat = newGroup("猫咪圈", newHost("cat"));
        newGroup("狗狗圈", newHost("dog"));
        // Only 猫咪圈 gets a category, so 萌宠 is the one category name the page can show.
        StandInServer.putInCategory(cat, "萌宠");
        // The join is a direct server call, so the page sees two joined groups, the home group
        // from login and 猫咪圈, hence the count 2 in 查看全部（2）.
        AppLauncher.call("/group/join?group=" + cat + "&uid=" + AppPrefs.getUid(), null);
        WaFansGroupPage discovery = openDiscovery();
        // The joined groups (the home group and 猫咪圈), the categories and a section of each.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(discovery, "查看全部（2）") && AppLauncher.showsText(discovery, "发现更多圈子"));
        assertTrue(AppLauncher.showsText(discovery, "萌宠"));
        // 狗狗圈 is neither joined nor in any category, so nothing on the page lists it.
        assertFalse(AppLauncher.showsText(discovery, "狗狗圈"));
        AppLauncher.idleFor(1000);
        tapExact(discovery, "查看全部（2）");
        AppLauncher.idleUntil(() -> page(main, AllMyJoinedGroupsView.class) != null);
        AllMyJoinedGroupsView all = page(main, AllMyJoinedGroupsView.class);
        // Both joined groups must be listed before the search narrows them.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(all, "猫咪圈") && AppLauncher.showsText(all, "聊点"));
        // Its search bar narrows the list to the groups whose name holds the words.
        AppLauncher.findHint(all, "搜索圈子").setText("猫");
        // Filtering on 猫 drops 聊点, whose name lacks it, while 猫咪圈 stays.
        AppLauncher.idleUntil(() -> !AppLauncher.showsText(all, "聊点"));
        assertTrue(AppLauncher.showsText(all, "猫咪圈"));
    }

    @Test
    public void browsesCategory() throws Exception {
        String cat = newGroup("猫咪圈", newHost("cat"));
        String dog = newGroup("狗狗圈", newHost("dog"));
        String book = newGroup("读书圈", newHost("book"));
        StandInServer.putInCategory(cat, "萌宠");
        StandInServer.putInCategory(dog, "萌宠");
        StandInServer.putInCategory(book, "文化");
        WaFansGroupPage discovery = openDiscovery();
        // Waiting on 文化 makes sure the category list has loaded before 萌宠 is tapped.
        AppLauncher.idleUntil(() -> exact(discovery, "文化") != null);
        tapExact(discovery, "萌宠");
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView.class) != null);
        FansGroupDetailView category = page(main, FansGroupDetailView.class);
        // The category page lists the groups put in 萌宠, 猫咪圈 and 狗狗圈, and not 读书圈 from 文化.
        AppLauncher.idleUntil(() -> AppLauncher.showsText(category, "狗狗圈"));
        assertTrue(AppLauncher.showsText(category, "猫咪圈"));
        assertFalse(AppLauncher.showsText(category, "读书圈"));
    }

    @Test
    public void listsOwnGroupsAndCreatesOne() throws Exception {
        // The user hosts 我的圈 and joins and tops 猫咪圈, so the list's sections each have an entry.
        newGroup("我的圈", AppPrefs.getUid());
        String cat = newGroup("猫咪圈", newHost("cat"));
        AppLauncher.call("/group/join?group=" + cat + "&uid=" + AppPrefs.getUid(), null);
        // The top call is what puts 猫咪圈 under 特别关注.
        AppLauncher.call("/group/user/top?group=" + cat + "&uid=" + AppPrefs.getUid(), null);
        AppController.getInstance().pushPage(new WaFansGroupListView(main));
        // The list counts as ready once 创建圈子 shows; page is called again inside the lambda because
        // the list may not be on the stack yet.
        AppLauncher.idleUntil(() -> page(main, WaFansGroupListView.class) != null
                && AppLauncher.showsText(page(main, WaFansGroupListView.class), "创建圈子"));
        WaFansGroupListView list = page(main, WaFansGroupListView.class);
        // Section titles and their entries in turn: own groups, special follows, joined groups;
        // each text is the assert message, so a failure names it.
        for (String text : new String[]{"我的圈子", "我的圈", "特别关注", "猫咪圈", "我加入的圈子", "聊点"}) {
            assertTrue(text, AppLauncher.showsText(list, text));
        }
        tapExact(list, "创建圈子");
        AppLauncher.idleUntil(() -> page(main, FansGroupEditView.class) != null);
        FansGroupEditView form = page(main, FansGroupEditView.class);
        // Without a name nothing is made.
        tapExact(form, "创建");
        // With no name typed, 创建 leaves the form shown.
        assertTrue(form.isShown());
        AppLauncher.findHint(form, "设置圈子名称").setText("养鱼圈");
        tapExact(form, "创建");
        AppLauncher.idleUntil(() -> page(main, FansGroupDetailView2.class) != null);
        // Uri.encode keeps the Chinese name valid in the query; the first search result is the new
        // group, and its host must be the user.
        JSONObject made = AppLauncher.call("/group/search?keywords=" + android.net.Uri.encode("养鱼圈") + "&uid=" + AppPrefs.getUid(), null)
                .getJSONArray("result").getJSONObject(0);
        assertEquals(AppPrefs.getUid(), made.getJSONObject("host").getInt("uid"));
    }

    @Test
    public void showsGroupAlbum() throws Exception {
        String gid = newGroup("猫咪圈", newHost("cat"));
        int painter = GroupPageJobsTest.newMember(gid, "painter");
        int filmer = GroupPageJobsTest.newMember(gid, "filmer");
        int writer = GroupPageJobsTest.newMember(gid, "writer");
        // The home group's avatar is a picture the server already serves; the video post reuses
        // its URL with .png swapped for .mp4, and uses it as the cover.
        String picture = AppLauncher.call("/group/get?group=" + GroupPageJobsTest.HOME_GROUP, null).getString("avatar");
        // painter posts a picture, filmer a video with a cover, writer only text.
        GroupPostJobsTest.post(painter, gid, new JSONObject().put("src", picture).toString());
        GroupPostJobsTest.post(filmer, gid, new JSONObject().put("type", "video").put("source", picture.replace(".png", ".mp4"))
                .put("cover_img", new JSONObject().put("src", picture)).toString());
        GroupPostJobsTest.post(writer, gid, "只有文字");
        AppController.getInstance().pushPage(new FansAlbumView(main, gid));
        // The album counts as loaded once it holds both an image card and a video card.
        AppLauncher.idleUntil(() -> page(main, WaImagesFlowCard.class) != null && page(main, WaVideoFlowCard.class) != null);
        FansAlbumView album = page(main, FansAlbumView.class);
        assertTrue(AppLauncher.showsText(album, "相册"));
        assertTrue(AppLauncher.showsText(album, "painter"));
        assertTrue(AppLauncher.showsText(album, "filmer"));
        // writer's post has no media, so writer's name is not in the album.
        assertFalse(AppLauncher.showsText(album, "writer"));
    }

    /** The discovery page, pushed as the app pushes its pages. */
    private WaFansGroupPage openDiscovery() throws InterruptedException {
        // Pushed directly, as no view in the app opens this page.
        AppController.getInstance().pushPage(new WaFansGroupPage(main));
        AppLauncher.idleUntil(() -> page(main, WaFansGroupPage.class) != null);
        return page(main, WaFansGroupPage.class);
    }

    /** The host's way to the relations of the group: info page, 超级管理工具, 圈子关系. */
    private WaFansGroupRelationshipView openRelations(String gid) throws Exception {
        // On a group the user hosts, the action bar's join button opens the info page.
        FansGroupDetailView2 group = openByLink(main, gid);
        AppLauncher.find(group, FansGroupActionBar.class).joinButton.performClick();
        // Both the info page and its 超级管理工具 entry are awaited; the entry is searched on decor.
        AppLauncher.idleUntil(() -> page(main, FansDetailPage.class) != null && exact(decor, "超级管理工具") != null);
        AppLauncher.idleFor(500);
        tapExact(page(main, FansDetailPage.class), "超级管理工具");
        AppLauncher.idleUntil(() -> page(main, FansGroupManageView.class) != null);
        tapExact(page(main, FansGroupManageView.class), "圈子关系");
        AppLauncher.idleUntil(() -> page(main, WaFansGroupRelationshipView.class) != null);
        // A fixed idle after the push, so the relations list can load before the page is handed
        // back.
        AppLauncher.idleFor(1000);
        return page(main, WaFansGroupRelationshipView.class);
    }

    private static JSONArray relatedChildren(String gid) throws Exception {
        // Asked as the logged-in user; children holds one object per child, with its id under
        // group.
        return AppLauncher.call("/group/relation/related/group/list?uid=" + AppPrefs.getUid() + "&group=" + gid, null).getJSONArray("children");
    }
}
