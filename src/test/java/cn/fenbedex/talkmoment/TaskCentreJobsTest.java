package cn.fenbedex.talkmoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.WaSelfChatBeanCell;
import cn.fenbedex.talkmoment.card_feature.task.CheckedSessionStreamView;
import cn.fenbedex.talkmoment.card_feature.task.RecommendGroupView;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.group.GroupPostActionBar;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import server.StandInServer;
import unnamed.FansGroupMenuView;
import unnamed.InputDialog;
import unnamed.LotteryWheelView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The task centre from the drawer: the daily sign-in with its calendar and dialog, newcomer
 * tasks whose beans the server pays once they are done, and (from the lottery's "earn beans"
 * prompt, which opens all of it) the experience officer, the daily shortcuts, the groups to join
 * and the posts to like for beans; the chat-bean level card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.FlipperShadow.class)
public class TaskCentreJobsTest {
    private static final String PHONE = "13600136001";

    private WaMainActivity main;
    private View decor;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        AppLauncher.logIn(main, PHONE);
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    private void openTaskCentre() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "任务中心");
    }

    private int beans() throws Exception {
        return AppLauncher.call("/points_center/user/bean/get?uid=" + UserManager.getInstance().getUserId(), null)
                .getJSONObject("result").getInt("total_bean");
    }

    @Test
    public void signsInOnceADayWithCalendarAndDialog() throws Exception {
        openTaskCentre();
        // The first sign-in: the dialog names the day and its beans, the calendar marks day one.
        // (豆 stands for the bean icon drawn in its place.)
        assertEquals("已签到1天,豆 +5", AppLauncher.findText(decor, "已签到").getText().toString());
        assertTrue(AppLauncher.showsText(decor, "攒够100个聊豆，就可以抽奖啦"));
        AppLauncher.tapText(decor, "确认");
        TaskCenterView page = AppLauncher.find(decor, TaskCenterView.class);
        assertTrue(AppLauncher.showsText(page, "已签"));
        assertTrue(AppLauncher.showsText(page, "+40"));
        ViewGroup balance = (ViewGroup) AppLauncher.findText(page, "我的聊豆").getParent();
        assertEquals("5", ((TextView) balance.getChildAt(1)).getText().toString());
        assertEquals(5, beans());

        // Again the same day: no dialog and no beans, the calendar still shows the signed day.
        AppLauncher.back(main);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "任务中心");
        assertFalse(AppLauncher.showsText(decor, "已签到"));
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, TaskCenterView.class), "已签"));
        assertEquals(5, beans());
    }

    @Test
    public void lotteryFromTheTaskCentreCountsTheSignInBeans() throws Exception {
        StandInServer.giveBeans(UserManager.getInstance().getUserId(), 95);
        AppLauncher.logIn(main, PHONE);
        openTaskCentre();
        AppLauncher.tapText(decor, "确认");
        AppLauncher.tapText(AppLauncher.find(decor, TaskCenterView.class), "去抽奖");
        assertTrue(AppLauncher.showsText(decor, "你的聊豆还能再抽奖1次"));
    }

    @Test
    public void claimsTheBeansOfADoneNewcomerTask() throws Exception {
        UserManager.getInstance().changeNickname("小明同学", new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer result) {
            }
        });
        AppLauncher.idleFor(500);
        openTaskCentre();
        AppLauncher.tapText(decor, "确认");
        TaskCenterView page = AppLauncher.find(decor, TaskCenterView.class);
        // Only the done task offers its beans; the others still lead to where they are done.
        assertTrue(AppLauncher.showsText(page, "设置昵称"));
        assertEquals(1, count(page, "领聊豆"));
        AppLauncher.tapText(page, "领聊豆");
        assertEquals("聊豆 +18", ShadowToast.getTextOfLatestToast());
        assertEquals(5 + 18, beans());
        assertFalse(AppLauncher.showsText(page, "设置昵称"));
        assertTrue(AppLauncher.showsText(page, "设置头像"));
    }

    @Test
    public void dailyTaskShortcutsLeadWhereTheTasksAreDone() throws Exception {
        // 去发布 opens the post editor; 去转入 opens it asking for the link to bring in.
        openFullTaskCentre();
        AppLauncher.tapText(decor, "去发布");
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, WaEditUGCView.class), "发布动态"));
        AppLauncher.back(main);
        AppLauncher.tapText(decor, "去转入");
        assertTrue(AppLauncher.find(decor, WaEditUGCView.class).isShown());
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, InputDialog.class), "导入链接"));
        AppLauncher.back(main);
        AppLauncher.back(main);
        // 去贴弹幕 goes back to the home group, whose posts take danmu (the home has one page, so
        // its tab switch stays put); 去评论 runs the same lines less that switch.
        AppLauncher.tapText(decor, "去贴弹幕");
        assertNull(AppLauncher.find(decor, TaskCenterView.class));
        assertTrue(AppLauncher.find(decor, FansGroupMenuView.FansGroupPanel.class).isShown());
    }

    @Test
    public void becomesAnExperienceOfficerAndJoinsTheirGroup() throws Exception {
        openFullTaskCentre();
        AppLauncher.tapText(decor, "去成为");
        AppLauncher.idleUntil(() -> "加入成功~".equals(ShadowToast.getTextOfLatestToast()));
        AppLauncher.shown(decor, FansGroupView2.class, "聊点体验官");
        assertEquals(5 + 50, beans());
        int uid = UserManager.getInstance().getUserId();
        assertTrue(AppLauncher.call("/group/get?group=a9adb7f0515c479a979b257b9c23e05d&uid=" + uid, null).getBoolean("joined"));
        // An officer once: back in the task centre the task is gone.
        AppLauncher.back(main);
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, TaskCenterView.class), "完成一次充值"));
        assertFalse(AppLauncher.showsText(decor, "成为聊点体验官"));
    }

    /** The chat-bean level card, built as the lists build their cells (nothing in the app shows it yet). */
    @Test
    public void chatBeanLevelCardShowsItsLevel() throws Exception {
        WaSelfChatBeanCell cell = new WaSelfChatBeanCell(main);
        ((ViewGroup) decor).addView(cell);
        cell.setModel(JsonMapper.fromJson(ChatBeanModel.class, "{\"bean_count\":300,\"min_exp\":1000,\"level\":1}"));
        AppLauncher.idleFor(100);
        assertTrue(AppLauncher.showsText(cell, "300"));
        assertTrue(AppLauncher.showsText(cell, "聊豆"));
        TextView exp = AppLauncher.findText(cell, "经验值≥1000");
        assertEquals(0xFFFF7A00, exp.getCurrentTextColor());
        assertFalse(AppLauncher.find(cell, ImageView.class).isShown());
        cell.setModel(JsonMapper.fromJson(ChatBeanModel.class, "{\"bean_count\":20,\"min_exp\":0,\"level\":0}"));
        AppLauncher.idleFor(100);
        assertEquals(0xFFCCCCCC, AppLauncher.findText(cell, "经验值≥0").getCurrentTextColor());
        assertTrue(AppLauncher.find(cell, ImageView.class).isShown());
    }

    /** The full task centre, as the lottery offers it to a user short of beans. */
    private void openFullTaskCentre() throws Exception {
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "抽奖中心");
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        AppLauncher.tapText(decor, "确定");
        AppLauncher.tapText(decor, "确认");
    }

    /** Another user's public group, as that user made it on their phone; its id. */
    private String othersGroup(String name) throws Exception {
        int other = AppLauncher.registerOther("860000000000002", "13600136002");
        return AppLauncher.call("/group/post", "{\"founder_uid\":" + other + ",\"name\":\"" + name + "\"}")
                .getJSONObject("group").getString("group");
    }

    @Test
    public void joinsARecommendedGroupForBeans() throws Exception {
        String group = othersGroup("猫咪圈");
        openFullTaskCentre();
        AppLauncher.tapText(decor, "去加入");
        RecommendGroupView groups = AppLauncher.find(decor, RecommendGroupView.class);
        assertNotNull(groups);
        assertTrue(AppLauncher.showsText(groups, "猫咪圈"));
        AppLauncher.tapText(groups, "加入");
        assertEquals(5 + 5, beans());
        assertTrue(AppLauncher.call("/group/get?group=" + group + "&uid=" + UserManager.getInstance().getUserId(), null)
                .getBoolean("joined"));
    }

    @Test
    public void likesAPostInTheCheckedSquareForBeans() throws Exception {
        String group = othersGroup("猫咪圈");
        int other = AppLauncher.call("/group/get?group=" + group, null).getJSONObject("host").getInt("uid");
        long lego = AppLauncher.call("/group/lego/multi/post", "{\"uid\":" + other + ",\"groups\":[\"" + group
                + "\"],\"R\":\"今天的猫\",\"T\":\"\"}").getJSONObject("result").getJSONArray("list").getJSONObject(0).getLong("lego_id");
        AppLauncher.call("/group/lego/audit", "{\"lego_id\":" + lego + ",\"auditor_uid\":" + other + ",\"state\":\"PICK\"}");
        openFullTaskCentre();
        AppLauncher.tapText(decor, "去点赞");
        CheckedSessionStreamView square = AppLauncher.find(decor, CheckedSessionStreamView.class);
        assertTrue(AppLauncher.showsText(square, "今天的猫"));
        // The post's like button (after the heat count in its action bar) earns two beans.
        ViewGroup counts = (ViewGroup) AppLauncher.find(square, GroupPostActionBar.class).getChildAt(0);
        counts.getChildAt(1).performClick();
        AppLauncher.idleFor(1000);
        assertEquals(5 + 2, beans());
        assertEquals(1, AppLauncher.call("/converse/user/session/by/lego_id?with_all=true&lego_id=" + lego + "&uid=" + other, null)
                .getJSONObject("result").getJSONObject("theme").getInt("likes"));
    }

    private static int count(View view, String text) {
        int found = view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return found;
    }
}
