package cn.fenbedex.talkmoment;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.home.user.profile.UserProfileCardView;
import server.StandInServer;
import unnamed.ChatView;
import unnamed.ChipBagView;
import unnamed.FansGroupMenuView;
import unnamed.LotteryView;
import unnamed.LotteryWheelView;
import unnamed.RechargeView;
import unnamed.RewardExchangeView;
import unnamed.UserManager;
import unnamed.WebPageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lottery centre from the drawer: draws the server decides from the beans and chances it
 * keeps, a drawn chip in the bag and on the exchange page, the winners ticker, the top-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.FlipperShadow.class)
public class LotteryJobsTest {
    /**
     * Logged in with, and expected as the top-up page's pre-filled number.
     */
    private static final String PHONE = "13700137001";

    private WaMainActivity main;
    private View decor;
    /**
     * Read before login; the tests rely on the logged-in account keeping this id, since the beans,
     * chips and lists they check are looked up by it.
     */
    private int uid;

    @Before
    public void setUp() throws Exception {
        main = AppLauncher.openHome();
        decor = main.getWindow().getDecorView();
        uid = UserManager.getInstance().getUserId();
    }

    @After
    public void tearDown() {
        AppLauncher.close(main);
    }

    /** The user (whose account the beans were given to) logs in and opens the lottery centre. */
    private void openLottery(int beans) throws Exception {
        // Beans are given before login so the page shows the balance when it first loads.
        StandInServer.giveBeans(uid, beans);
        AppLauncher.logIn(main, PHONE);
        AppLauncher.openDrawer(main);
        AppLauncher.tapText(decor, "抽奖中心");
    }

    /** Taps the wheel's button, confirms, and lets the wheel spin until the prize is shown. */
    private void draw(String chancesLeft) throws Exception {
        // The wheel's first child is its draw button; the 300 ms idle lets the confirm dialog
        // appear.
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        assertTrue(AppLauncher.showsText(decor, "今天还有" + chancesLeft + "次"));
        AppLauncher.tapText(decor, "确定");
        // Real sleeps let the server's answer arrive on its own thread while the looper idles
        // advance the spin; at most 100 rounds of 200 ms of looper time.
        for (int i = 0; i < 100 && !AppLauncher.showsText(decor, "恭喜你抽中"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(AppLauncher.showsText(decor, "恭喜你抽中"));
    }

    /** Draws until the server hands out a chip (a bean prize is taken as it comes); the chip as the server keeps it. */
    private JSONObject drawAChip() throws Exception {
        // At most four draws, with left being the chances the confirm dialog must show (5, 4, 3,
        // 2). A chip prize stops the loop with its dialog still open, for the caller to claim or
        // give up; any other prize is claimed first.
        for (int left = 5; left > 1; left--) {
            draw(String.valueOf(left));
            if (AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").getJSONObject(0)
                    .getString("prize_info").endsWith("碎片")) {
                break;
            }
            AppLauncher.tapText(decor, "立即领取");
        }
        return AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").getJSONObject(0);
    }

    private int beans() throws Exception {
        return AppLauncher.call("/points_center/user/bean/get?uid=" + uid, null).getJSONObject("result").getInt("total_bean");
    }

    @Test
    public void drawSpendsBeansAndShowsThePrizeTheServerChose() throws Exception {
        openLottery(250);
        // A draw costs 100 beans, so 250 beans allow 2 draws.
        assertTrue(AppLauncher.showsText(decor, "你的聊豆还能再抽奖2次"));

        draw("5");
        // The wheel stops at the slot of the prize the server recorded for this draw.
        JSONObject winner = AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").getJSONObject(0);
        assertEquals(uid, winner.getJSONObject("user").getInt("uid"));
        assertTrue(AppLauncher.showsText(decor, winner.getString("prize_info")));
        assertTrue(AppLauncher.showsText(decor, "你的聊豆还能再抽奖1次"));
        boolean beanPrize = winner.getString("prize_info").contains("聊豆");
        // After one draw 250 - 100 = 150 remain; a bean prize here brings the balance to 200.
        assertEquals(beanPrize ? 200 : 150, beans());

        AppLauncher.tapText(decor, "立即领取");
        AppLauncher.find(decor, LotteryWheelView.class).getChildAt(0).performClick();
        AppLauncher.idleFor(300);
        // Claiming closes the prize dialog; the server has counted the draw, so the next confirm
        // shows 4 of the daily 5.
        assertTrue(AppLauncher.showsText(decor, "今天还有4次"));
    }

    @Test
    public void claimedPrizeJoinsTheTickerUnderTheUsersName() throws Exception {
        openLottery(150);
        draw("5");
        String prize = AppLauncher.call("/lottery/winner/list", null).getJSONArray("list").getJSONObject(0).getString("prize_info");
        AppLauncher.tapText(decor, "立即领取");
        AppLauncher.idleFor(500);
        assertNotNull(AppLauncher.findText(decor, UserManager.getInstance().getNickname() + " 抽中" + prize));
    }

    @Test
    public void drawnChipGoesToTheBagAndIsDiscarded() throws Exception {
        openLottery(500);
        JSONObject chip = drawAChip();
        String name = chip.getString("name");

        // Claiming opens the exchange page: one chip of the set, exchange only once all are owned.
        AppLauncher.tapText(decor, "立即领取");
        RewardExchangeView exchange = AppLauncher.find(decor, RewardExchangeView.class);
        assertNotNull(exchange);
        // One chip of the set is owned, so the exchange button stays disabled until all required
        // are.
        assertTrue(AppLauncher.showsText(exchange, name + "(1/" + chip.getInt("required") + ")"));
        assertFalse(AppLauncher.findText(exchange, "立即兑换").isEnabled());
        AppLauncher.back(main);
        // The ticker shows the claimed prize as its next line.
        assertTrue(AppLauncher.showsText(decor, " 抽中" + name + "碎片"));

        AppLauncher.tapText(decor, "碎片背包");
        ChipBagView bag = AppLauncher.find(decor, ChipBagView.class);
        AppLauncher.idleFor(500);
        assertTrue(AppLauncher.showsText(bag, "1/" + chip.getInt("required")));
        // Edit mode lets chips be selected; the discard button counts the selection.
        AppLauncher.tapText(bag, "编辑");
        AppLauncher.tapText(bag, name);
        AppLauncher.tapText(bag, "丢弃(1)");
        assertEquals("丢弃碎片成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLauncher.showsText(bag, "背包里还没有碎片"));
        // Discarding removes the chip on the server, not only from the screen.
        assertEquals(0, AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").length());
    }

    @Test
    public void drawnChipGivenUpIsThrownAway() throws Exception {
        openLottery(500);
        drawAChip();
        // Giving up in the prize dialog discards the chip directly, and no exchange page opens.
        AppLauncher.tapText(decor, "放弃");
        assertEquals("丢弃碎片成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").length());
        assertNull(AppLauncher.find(decor, RewardExchangeView.class));
    }

    @Test
    public void winnersTickerTurnsAndOpensAWinnersCard() throws Exception {
        // Another user, on another device, wins twice before the user opens the lottery.
        int other = GroupPageJobsTest.newHost("小红");
        // 200 beans cover exactly two draws, made straight against the server with no screen.
        StandInServer.giveBeans(other, 200);
        for (int i = 0; i < 2; i++) {
            AppLauncher.call("/lottery/user/draw", "{\"uid\":" + other + ",\"type\":\"女生\",\"version\":2}");
        }
        JSONArray won = AppLauncher.call("/lottery/winner/list", null).getJSONArray("list");

        // No beans are given: only the ticker is exercised.
        openLottery(0);
        AppLauncher.idleFor(500);
        TextView latest = AppLauncher.findText(decor, "小红 抽中" + won.getJSONObject(0).getString("prize_info"));
        ViewFlipper ticker = (ViewFlipper) latest.getParent();
        assertEquals(latest, ticker.getCurrentView());
        // Five seconds on, the ticker shows the win before.
        AppLauncher.idleFor(5000);
        TextView earlier = (TextView) ticker.getCurrentView();
        assertEquals("小红 抽中" + won.getJSONObject(1).getString("prize_info"), earlier.getText().toString());

        // The winner's name opens the winner's card, which opens a chat with the winner.
        ((Spanned) earlier.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(earlier);
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        // The winner's card stays under the chat it opened.
        assertNotNull(AppLauncher.find(decor, UserProfileCardView.class));
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ChatView.class), "小红"));
    }

    @Test
    public void fullSetOfChipsIsRedeemedAndShownToTheNpc() throws Exception {
        // 15 chips are the full set, so the exchange page shows 15/15 and allows the exchange.
        StandInServer.giveChips(uid, "口红", 15);
        openLottery(0);
        AppLauncher.tapText(decor, "碎片背包");
        AppLauncher.tapText(AppLauncher.find(decor, ChipBagView.class), "口红");
        RewardExchangeView exchange = AppLauncher.find(decor, RewardExchangeView.class);
        assertTrue(AppLauncher.showsText(exchange, "口红(15/15)"));
        AppLauncher.tapText(exchange, "立即兑换");
        AppLauncher.idleUntil(() -> AppLauncher.showsText(decor, "已帮你晒过奖品啦"));
        AppLauncher.tapText(decor, "好的");
        AppLauncher.idleUntil(() -> AppLauncher.find(decor, ChatView.class) != null);
        // The set is spent on the server, and the chat with the NPC opens.
        assertEquals(0, AppLauncher.call("/lottery/user/chip/list?uid=" + uid, null).getJSONArray("list").length());
        assertTrue(AppLauncher.showsText(AppLauncher.find(decor, ChatView.class), "小太阳"));
    }

    @Test
    public void earnBeansLinkAndPromoPosterOpen() throws Exception {
        openLottery(0);
        AppLauncher.tapText(decor, "赚取聊豆");
        assertNotNull(AppLauncher.find(decor, FansGroupMenuView.TaskListView.class));
        AppLauncher.back(main);
        // The poster button is read from a private field, as it has no text to tap.
        View poster = ReflectionHelpers.getField(AppLauncher.find(decor, LotteryView.class), "promoButton");
        poster.performClick();
        AppLauncher.idleFor(1000);
        WebView web = AppLauncher.find(AppLauncher.find(decor, WebPageView.class), WebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pingchouchou/?uid=" + uid));
    }

    @Test
    public void tooFewBeansLeadToTheTaskCentreAndNoDraw() throws Exception {
        openLottery(60);
        // 60 beans fall 40 short of the 100 a draw costs.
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
        EditText phone = AppLauncher.find(recharge, EditText.class);
        assertEquals(PHONE, phone.getText().toString());
        // A seven-digit number is refused on the page with a toast, before any credit is checked.
        phone.setText("1380013");
        AppLauncher.tapText(recharge, "立即充值");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(PHONE);
        AppLauncher.tapText(recharge, "立即充值");
        assertEquals("余额不足，充值失败", ShadowToast.getTextOfLatestToast());

        // With no credit the top-up fails; 10 of credit is enough for the same number to succeed.
        StandInServer.giveCredit(uid, 10);
        AppLauncher.tapText(recharge, "立即充值");
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        // The top-up task of the task centre now has its beans to claim.
        JSONObject tasks = AppLauncher.call("/group/task/newcommer/status/get?uid=" + uid, null).getJSONObject("result");
        // Status 1 marks the top-up task as done and ready to claim.
        assertTrue(tasks.getJSONArray("list").toString().contains("{\"name\":\"top_up_task\",\"status\":1}"));
    }
}
