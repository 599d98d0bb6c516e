package cn.fenbedex.talkmoment;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import server.StandInServer;
import unnamed.ChipBagView;
import unnamed.HttpClient;
import unnamed.LotteryWheelView;
import unnamed.RechargeView;
import unnamed.RewardExchangeView;
import unnamed.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lottery centre from the drawer: draws the server decides from the beans and chances it
 * keeps, a drawn chip in the bag and on the exchange page, the winners ticker, the top-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.FlipperShadow.class)
public class LotteryJobsTest {
    private static final String PHONE = "13700137001";

    private WaMainActivity main;
    private View decor;
    private int uid;

    @Before
    public void setUp() throws Exception {
        AppLauncher.startServer();
        main = AppLauncher.launchHome();
        decor = main.getWindow().getDecorView();
        main.onBackPressed();
        AppLauncher.idleFor(500);
        uid = UserManager.getInstance().getUserId();
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.finish();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** The user (whose account the beans were given to) logs in and opens the lottery centre. */
    private void openLottery(int beans) throws Exception {
        StandInServer.giveBeans(uid, beans);
        AppLauncher.logIn(main, PHONE);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "抽奖中心");
    }

    /** Taps the wheel's button, confirms, and lets the wheel spin until the prize is shown. */
    private void draw(String chancesLeft) throws Exception {
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        assertTrue(AppLauncher.showsText(decor, "今天还有" + chancesLeft + "次"));
        AppLauncher.tapText(decor, "确定");
        for (int i = 0; i < 100 && !AppLauncher.showsText(decor, "恭喜你抽中"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(AppLauncher.showsText(decor, "恭喜你抽中"));
    }

    private int beans() throws Exception {
        return AppLauncher.call("/points_center/user/bean/get?uid=" + uid, null).getJSONObject("result").getInt("total_bean");
    }

    @Test
    public void drawSpendsBeansAndShowsThePrizeTheServerChose() throws Exception {
        openLottery(250);
        assertTrue(AppLauncher.showsText(decor, "你的聊豆还能再抽奖2次"));

        draw("5");
        // The wheel stops at the slot of the prize the server recorded for this draw.
        JSONObject winner = AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").getJSONObject(0);
        assertEquals(uid, winner.getJSONObject("user").getInt("uid"));
        assertTrue(AppLauncher.showsText(decor, winner.getString("prize_info")));
        assertTrue(AppLauncher.showsText(decor, "你的聊豆还能再抽奖1次"));
        boolean beanPrize = winner.getString("prize_info").contains("聊豆");
        assertEquals(beanPrize ? 200 : 150, beans());

        AppLauncher.tapText(decor, "立即领取");
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        assertTrue(AppLauncher.showsText(decor, "今天还有4次"));
    }

    @Test
    public void drawnChipGoesToTheBagAndIsDiscarded() throws Exception {
        openLottery(500);
        // Draws until the server hands out a chip (a bean prize is taken as it comes).
        for (int left = 5; left > 1; left--) {
            draw(String.valueOf(left));
            if (AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").getJSONObject(0)
                    .getString("prize_info").endsWith("碎片")) {
                break;
            }
            AppLauncher.tapText(decor, "立即领取");
        }
        JSONObject chip = AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").getJSONObject(0);
        String name = chip.getString("name");

        // Claiming opens the exchange page: one chip of the set, exchange only once all are owned.
        AppLauncher.tapText(decor, "立即领取");
        RewardExchangeView exchange = AppLauncher.find(decor, RewardExchangeView.class);
        assertNotNull(exchange);
        assertTrue(AppLauncher.showsText(exchange, name + "(1/" + chip.getInt("required") + ")"));
        assertFalse(AppLauncher.findText(exchange, "立即兑换").isEnabled());
        AppLauncher.back(main);
        // The ticker shows the claimed prize as its next line.
        assertTrue(AppLauncher.showsText(decor, " 抽中" + name + "碎片"));

        AppLauncher.tapText(decor, "碎片背包");
        ChipBagView bag = AppLauncher.find(decor, ChipBagView.class);
        AppLauncher.idleFor(500);
        assertTrue(AppLauncher.showsText(bag, "1/" + chip.getInt("required")));
        AppLauncher.tapText(bag, "编辑");
        AppLauncher.tapText(bag, name);
        AppLauncher.tapText(bag, "丢弃(1)");
        assertEquals("丢弃碎片成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.showsText(bag, "背包里还没有碎片"));
        assertEquals(0, AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").length());
    }

    @Test
    public void tooFewBeansLeadToTheTaskCentreAndNoDraw() throws Exception {
        openLottery(60);
        assertTrue(AppLauncher.showsText(decor, "聊豆不足,还差40个就能抽奖了"));
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        assertTrue(AppLauncher.showsText(decor, "聊豆不足100，进入任务中心赚取聊豆?"));
        AppLauncher.tapText(decor, "确定");
        assertNotNull(AppLauncher.find(decor, TaskCenterView.class));
        assertTrue(AppLauncher.showsText(decor, "加入圈子"));
        // Only the task centre's daily sign-in (+5) changed the balance: no draw was made.
        assertEquals(65, beans());
        assertEquals(0, AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").length());
    }

    @Test
    public void phoneTopUpIsRefusedUntilCreditCoversIt() throws Exception {
        openLottery(0);
        AppLauncher.tapText(decor, "话费充值");
        RechargeView recharge = AppLauncher.find(decor, RechargeView.class);
        assertEquals(PHONE, AppLauncher.find(recharge, EditText.class).getText().toString());
        AppLauncher.tapText(recharge, "立即充值");
        assertEquals("余额不足，充值失败", ShadowToast.getTextOfLatestToast());

        StandInServer.giveCredit(uid, 10);
        AppLauncher.tapText(recharge, "立即充值");
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        // The top-up task of the task centre now has its beans to claim.
        JSONObject tasks = AppLauncher.call("/group/task/newcommer/status/get?uid=" + uid, null).getJSONObject("result");
        assertTrue(tasks.getJSONArray("list").toString().contains("{\"name\":\"top_up_task\",\"status\":1}"));
    }
}
