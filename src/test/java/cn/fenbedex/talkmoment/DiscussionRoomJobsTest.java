/*
 * Exercises a group's discussion rooms end to end under Robolectric on a fixed 360x640dp screen.
 * setUp logs in, makes a hosted group, removes its host through StandInServer.dropHost, adds two
 * members and joins the user, and keeps every id in fields for the tests to seed rooms with. Rooms
 * are created and read straight through AppLauncher.call on the /arena/room/expert paths, while
 * the UI is driven by taps and checks of visible text, with idleUntil after each step. openForm
 * goes through openRooms, so the creation form is always reached from the rooms page.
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.group.ChatGroupPage;
import cn.fenbedex.talkmoment.chat.group.CreateGroupView;
import cn.fenbedex.talkmoment.chat.group.MemberEditView;
import cn.fenbedex.talkmoment.chat.group.MembersListPage;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import server.StandInServer;
import unnamed.ChatView;

import static cn.fenbedex.talkmoment.GroupPageJobsTest.newGroup;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newHost;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.newMember;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.openByLink;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.page;
import static cn.fenbedex.talkmoment.GroupPageJobsTest.tapExact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A group's discussion rooms, reached from the group page's "讨论组" button by a member of a group
 * without a host (a group with one offers "私聊" with its host there): browsing them, joining one, entering a joined one, making one with members
 * picked (by search too), and its host adding and removing members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscussionRoomJobsTest {
    /**
     * The home activity opened in setUp and closed in tearDown.
     */
    private WaMainActivity main;
    private View decor;
    /**
     * The group made in setUp; every room the tests make belongs to it.
     */
    private String gid;
    /**
     * User ids of the group's former host and its two members; rooms are seeded with them as
     * owners or members.
     */
    private int host;
    private int amy;
    private int bob;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        // The user logs in first; every later AppPrefs.getUid() call refers to this account.
        AppLauncher.logIn(main, "13800002601");
        host = newHost("reader");
        // newGroup needs a host id, even though that host is removed straight afterwards.
        gid = newGroup("读书圈", host);
        // A group run by the team, without a host: its page opens its discussion rooms.
        StandInServer.dropHost(gid);
        amy = newMember(gid, "amy");
        bob = newMember(gid, "bob");
        // The user joins the group directly through the server, so its page treats them as a
        // member.
        AppLauncher.call("/group/join?group=" + gid + "&uid=" + AppPrefs.getUid(), null);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    @Test
    public void browsesTheGroupsRooms() throws Exception {
        // The owner plus amy gives the public room a count of two people.
        room(host, "读书会", "PUBLIC", amy);
        room(host, "密室", "PRIVATE", amy);
        ChatGroupPage rooms = openRooms("读书会");
        // The title counts two rooms, yet the PRIVATE room's name must not be listed.
        assertTrue(AppLauncher.showsText(rooms, "讨论组（2）"));
        assertTrue(AppLauncher.showsText(rooms, "读书会"));
        assertTrue(AppLauncher.showsText(rooms, "2人"));
        assertTrue(AppLauncher.showsText(rooms, "加入组"));
        assertFalse(AppLauncher.showsText(rooms, "密室"));
    }

    @Test
    public void joinsARoom() throws Exception {
        String room = room(host, "读书会", "PUBLIC", amy);
        ChatGroupPage rooms = openRooms("读书会");
        // Joining should flip the button to the joined label and raise the count from 2 to 3.
        AppLauncher.click(rooms, "加入组");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(rooms, "已加入"));
        assertTrue(AppLauncher.showsText(rooms, "3人"));
        // The server's room info is asked for with the user's uid, so "joined" tells whether this
        // user joined.
        assertTrue(roomInfo(room).getBoolean("joined"));
    }

    @Test
    public void entersAJoinedRoom() throws Exception {
        // The user is already among the members, so tapping the room's name enters its chat
        // instead of offering to join.
        room(host, "读书会", "PUBLIC", amy, AppPrefs.getUid());
        ChatGroupPage rooms = openRooms("读书会");
        AppLauncher.click(rooms, "读书会");
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ChatView.class), "读书会"));
    }

    @Test
    public void createsARoomWithPickedMembers() throws Exception {
        CreateGroupView form = openForm();
        // The user alone makes no room.
        tapExact(form, "确定（0）");
        assertEquals("讨论组至少要2个人哦", ShadowToast.getTextOfLatestToast());
        tapExact(form, "amy");
        tapExact(form, "bob");
        // The label counts only the picked members, which is why it reads two here although the
        // user is in the room as well.
        tapExact(form, "确定（2）");
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        // The user had joined no other room, so the first joined room is the one just made.
        JSONObject made = joinedRooms().getJSONObject(0);
        // With no name entered, the room takes the group's name followed by the word for
        // discussion group.
        assertEquals("读书圈讨论组", made.getString("name"));
        assertEquals(AppPrefs.getUid(), made.getJSONObject("host").getInt("uid"));
        assertEquals(2, made.getJSONArray("members").length());
    }

    @Test
    public void picksContactsBySearch() throws Exception {
        CreateGroupView form = openForm();
        WaContactsPickView picker = AppLauncher.find(form, WaContactsPickView.class);
        // A partial name narrows the picker until bob shows and amy is hidden.
        AppLauncher.findHint(picker, "搜索成员").setText("bo");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(picker, "bob") && !AppLauncher.showsText(picker, "amy"));
        tapExact(picker, "bob");
        assertTrue(AppLauncher.showsText(form, "确定（1）"));
        assertEquals(bob, picker.getPickedContacts().get(0).getUserId());
    }

    @Test
    public void hostAddsAndRemovesMembers() throws Exception {
        // The user owns this room, which is what gives them the add and remove member actions.
        String room = room(AppPrefs.getUid(), "读书会", "PUBLIC", amy);
        ChatGroupPage rooms = openRooms("读书会");
        AppLauncher.click(rooms, "读书会");
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        // The title bar's action button opens the room's member list.
        AppLauncher.find(AppLauncher.find(decor, ChatView.class), TitleBar2.class).getActionButton().performClick();
        AppLauncher.idleUntil(() -> page(main, MembersListPage.class) != null
                && AppLauncher.showsText(page(main, MembersListPage.class), "添加成员"));

        AppLauncher.click(page(main, MembersListPage.class), "添加成员");
        // Waits until bob can be picked; amy is already a member.
        AppLauncher.idleUntil(() -> page(main, MemberEditView.class) != null && AppLauncher.showsText(page(main, MemberEditView.class), "bob"));
        MemberEditView adding = page(main, MemberEditView.class);
        tapExact(adding, "bob");
        tapExact(adding, "完成（1）");
        // The server must list two members, amy and bob, before the test goes on to remove one.
        AppLauncher.idleUntil(() -> roomInfo(room).optJSONArray("members").length() == 2);

        AppLauncher.idleUntil(() -> AppLauncher.showsText(page(main, MembersListPage.class), "bob"));
        AppLauncher.click(page(main, MembersListPage.class), "删除成员");
        // The earlier MemberEditView may still be found, so the wait is for a different instance.
        AppLauncher.idleUntil(() -> page(main, MemberEditView.class) != null && page(main, MemberEditView.class) != adding);
        MemberEditView removing = page(main, MemberEditView.class);
        AppLauncher.idleUntil(() -> AppLauncher.showsText(removing, "amy"));
        tapExact(removing, "amy");
        tapExact(removing, "完成（1）");
        AppLauncher.idleUntil(() -> roomInfo(room).optJSONArray("members").length() == 1);
        // Removing amy should leave bob as the only member.
        assertEquals(bob, roomInfo(room).getJSONArray("members").getJSONObject(0).getInt("uid"));
    }

    /** A room of the group made by its host on another device; its id. */
    private String room(int owner, String name, String visibility, int... members) throws Exception {
        return AppLauncher.call("/arena/room/expert/post", new JSONObject().put("uid", owner).put("name", name).put("group", gid)
                .put("visibility", visibility).put("members", new JSONArray(members)).toString())
                .getJSONObject("result").getJSONObject("room_expert").getString("room");
    }

    /**
     * Any failure becomes an AssertionError, which lets the idleUntil conditions call it without a
     * try block.
     */
    private JSONObject roomInfo(String room) {
        try {
            return AppLauncher.call("/arena/room/expert/get?room=" + room + "&uid=" + AppPrefs.getUid(), null).getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lists the rooms the logged-in user has joined, as the server reports them.
     */
    private JSONArray joinedRooms() throws Exception {
        return AppLauncher.call("/arena/room/expert/user/joined/list?uid=" + AppPrefs.getUid(), null).getJSONArray("result");
    }

    /** The group's page, opened by its link, and its "讨论组" button; the page, once it shows the text. */
    private ChatGroupPage openRooms(String shown) throws Exception {
        // Opens the group page through its link and taps its discussion group button.
        AppLauncher.click(openByLink(main, gid), "讨论组");
        // Waits until the rooms page both exists and shows the given text, so the caller's first
        // tap finds loaded content.
        AppLauncher.idleUntil(() -> page(main, ChatGroupPage.class) != null && AppLauncher.showsText(page(main, ChatGroupPage.class), shown));
        return page(main, ChatGroupPage.class);
    }

    private CreateGroupView openForm() throws Exception {
        // The page is first waited on for its create button, and the form is then waited on until
        // amy appears, so the member list has loaded.
        AppLauncher.click(openRooms("新建组"), "新建组");
        AppLauncher.idleUntil(() -> page(main, CreateGroupView.class) != null
                && AppLauncher.showsText(page(main, CreateGroupView.class), "amy"));
        assertNotNull(page(main, CreateGroupView.class));
        return page(main, CreateGroupView.class);
    }
}
