// Stands in for the app's points centre, task and lottery servers: each user's chat beans, daily
// sign-ins, newcomer tasks, experience officers, the lottery's prizes, draws, chips and winners,
// and the phone-credit top-up. Every change is decided here from what is stored: beans are earned
// and spent only here, a top-up is refused unless the user's prepaid credit covers it, and only a
// test's own call (StandInServer.giveBeans, giveCredit, giveChips) adds to a balance.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;

final class Points {
    static final int DRAW_COST = 100;
    static final int DAILY_DRAWS = 5;
    static final int BAG_SIZE = 60;
    /** Beans for the 1st to 7th day signed in a row. */
    private static final int[] SIGNIN_BEANS = {5, 10, 15, 20, 25, 30, 40};
    /** Newcomer tasks and their beans, as the task centre lists them. */
    private static final Map<String, Integer> TASKS = new LinkedHashMap<>();
    /** Lottery categories; per category orders 1 to 8: name, required chips (0: beans), weight. */
    private static final String[] TYPES = {"电子产品", "女生", "王者皮肤"};
    private static final String[][] PRIZES = {
            {"话费,10", "聊豆,0", "iPad,30", "iPhone,40", "MacBook,50", "耳机,15", "手表,20", "无人机,30"},
            {"话费,10", "聊豆,0", "口红,15", "香水,20", "包包,30", "眼影,15", "面膜,10", "玩偶,10"},
            {"话费,10", "聊豆,0", "皮肤1,10", "皮肤2,15", "皮肤3,20", "皮肤4,25", "皮肤5,30", "皮肤6,40"},
    };
    private static final int[] WEIGHTS = {15, 40, 5, 5, 5, 10, 10, 10};
    private static final String[] COLORS = {"#FF7A00", "#3E2DC9"};
    static final int BEAN_PRIZE = 50;

    static {
        for (String task : new String[]{"avatar_task", "nickname_task", "gender_task", "taste_task", "group_avatar_task",
                "draw_prize_task", "top_up_task"}) {
            TASKS.put(task, 18);
        }
        TASKS.put("user_background_task", 10);
        TASKS.put("group_background_task", 10);
        TASKS.put("be_experiencer_task", 50);
    }

    private static final class Account {
        int beans;
        LocalDate lastSignin;
        int streak;
        LocalDate drawDay;
        int draws;
        boolean drew;
        boolean toppedUp;
        int credit;
        final Set<String> claimed = new HashSet<>();
        /** Chips owned, by prize name. */
        final Map<String, Integer> chips = new LinkedHashMap<>();
        LocalDate recommendDay;
        final Set<String> recommended = new HashSet<>();
        /** The user's own draws, in a sequence fixed by the uid. */
        final Random luck;

        Account(int uid) {
            luck = new Random(uid);
        }
    }

    /** The group the app joins an experience officer to: the team's, opened for the first officer. */
    static final String OFFICERS_GROUP = "a9adb7f0515c479a979b257b9c23e05d";

    private final Api api;
    private final Map<Integer, JSONObject> users;
    /** Whether the user hosts a group with the field (avatar, background) set. */
    private final BiPredicate<Integer, String> ownGroupHas;
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final List<JSONObject> winners = new ArrayList<>();

    Points(Api api, BiPredicate<Integer, String> ownGroupHas) {
        this.api = api;
        this.users = api.users;
        this.ownGroupHas = ownGroupHas;
    }

    private Account account(int uid) {
        return accounts.computeIfAbsent(uid, Account::new);
    }

    /** A test's own gift of beans (never a route of the app). */
    void giveBeans(int uid, int beans) {
        account(uid).beans += beans;
    }

    /** A test's own prepaid phone credit, in yuan (never a route of the app). */
    void giveCredit(int uid, int yuan) {
        account(uid).credit += yuan;
    }

    /** A test's own gift of chips of a prize (never a route of the app). */
    void giveChips(int uid, String prize, int count) {
        account(uid).chips.merge(prize, count, Integer::sum);
    }

    /** {total_bean_delta, total_bean} after adding delta to the user's beans. */
    JSONObject addBeans(int uid, int delta) throws JSONException {
        Account account = account(uid);
        account.beans += delta;
        return new JSONObject().put("total_bean_delta", delta).put("total_bean", account.beans);
    }

    /** The path's reply, or null when the path is not one of these servers'. */
    Api.Reply handle(String path, JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        boolean known = users.containsKey(uid);
        switch (path) {
            case "/points_center/user/bean/get":
                return known ? Api.ok(new JSONObject().put("total_bean", account(uid).beans)) : Api.fail(1, "用户不存在");
            case "/points_center/user/daily/signin/status":
                return known ? signinStatus(account(uid)) : Api.fail(1, "用户不存在");
            case "/points_center/user/daily/signin":
                return known ? signin(uid) : Api.fail(1, "用户不存在");
            case "/group/task/newcommer/status/get":
                return known ? Api.ok(new JSONObject().put("list", taskList(uid))) : Api.fail(1, "用户不存在");
            case "/group/task/newcommer/task/reward/post":
                return known ? claim(uid, p.optString("name")) : Api.fail(1, "用户不存在");
            case "/points_center/user/be/experiencer":
                return known ? beExperiencer(uid) : Api.fail(1, "用户不存在");
            case "/points_center/user/phone/recharge":
                return known ? topUp(uid, p.optInt("amount")) : Api.fail(1, "用户不存在");
            case "/lottery/prize/list":
                return new Api.Reply(200, lotteryReply(0, "").put("chance", known ? chances(account(uid)) : 0)
                        .put("list", prizes(p.optString("type"))));
            case "/lottery/user/draw":
                return draw(uid, known, p.optString("type"));
            case "/lottery/user/chip/list":
                return new Api.Reply(200, lotteryReply(0, "").put("list", chips(uid)));
            case "/lottery/user/chip/get":
                return chip(uid, p.optString("name"));
            case "/lottery/user/chip/discard":
                return discard(uid, p.optString("name"));
            case "/lottery/user/chip/exchange":
                return exchange(uid, p.optString("name"), Math.max(1, p.optInt("count", 1)));
            case "/lottery/winner/list":
                return new Api.Reply(200, lotteryReply(0, "").put("list", new JSONArray(winners)));
            default:
                return null;
        }
    }

    // ---- sign-in

    /** Days signed in a row that still count: the streak ends when a day is missed. */
    private static int streak(Account account) {
        LocalDate today = LocalDate.now();
        return account.lastSignin != null && !account.lastSignin.isBefore(today.minusDays(1)) ? account.streak : 0;
    }

    private Api.Reply signinStatus(Account account) throws JSONException {
        int streak = streak(account);
        JSONArray days = new JSONArray();
        for (int i = 0; i < SIGNIN_BEANS.length; i++) {
            days.put(new JSONObject().put("reward_energy_score", SIGNIN_BEANS[i]).put("state", i < streak ? 1 : 0));
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("days", days));
    }

    /** Signs today in once: the day's beans, or a delta of 0 when today is already signed. */
    private Api.Reply signin(int uid) throws JSONException {
        Account account = account(uid);
        LocalDate today = LocalDate.now();
        int delta = 0;
        if (!today.equals(account.lastSignin)) {
            int streak = streak(account) % SIGNIN_BEANS.length;
            account.streak = streak + 1;
            account.lastSignin = today;
            delta = SIGNIN_BEANS[streak];
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("beans", addBeans(uid, delta)));
    }

    // ---- newcomer tasks

    /** 0: to do, 1: done and its beans to claim, 2: claimed. */
    private int taskStatus(int uid, String task) {
        Account account = account(uid);
        if (account.claimed.contains(task)) {
            return 2;
        }
        JSONObject user = users.get(uid);
        boolean done;
        switch (task) {
            case "avatar_task": done = !user.optString("avatar").isEmpty(); break;
            case "nickname_task": done = !user.optString("name").isEmpty(); break;
            case "gender_task": done = user.has("gender"); break;
            case "taste_task": done = user.has("taste"); break;
            case "user_background_task": done = !user.optString("background").isEmpty(); break;
            case "group_avatar_task": done = ownGroupHas.test(uid, "avatar"); break;
            case "group_background_task": done = ownGroupHas.test(uid, "background"); break;
            case "draw_prize_task": done = account.drew; break;
            case "top_up_task": done = account.toppedUp; break;
            default: done = false;
        }
        return done ? 1 : 0;
    }

    private JSONArray taskList(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (String task : TASKS.keySet()) {
            list.put(new JSONObject().put("name", task).put("status", taskStatus(uid, task)));
        }
        return list;
    }

    private Api.Reply claim(int uid, String task) throws JSONException {
        if (!TASKS.containsKey(task) || taskStatus(uid, task) != 1) {
            return Api.fail(2, "任务还未完成");
        }
        account(uid).claimed.add(task);
        return Api.ok(addBeans(uid, TASKS.get(task)));
    }

    /**
     * Makes the user an experience officer, once: the task's beans are paid with it (its row has
     * nothing left to claim) and the officers' group is there for the app to join.
     */
    private Api.Reply beExperiencer(int uid) throws JSONException {
        if (!account(uid).claimed.add("be_experiencer_task")) {
            return Api.ok(new JSONObject().put("error", new JSONObject().put("err_msg", "你已经是聊点体验官了")));
        }
        if (!api.groups.containsKey(OFFICERS_GROUP)) {
            api.teamGroup(OFFICERS_GROUP, "聊点体验官", "");
        }
        return Api.ok(new JSONObject().put("bean_status", addBeans(uid, TASKS.get("be_experiencer_task"))));
    }

    /** A top-up is paid only from credit the user holds; nothing is paid by default. */
    private Api.Reply topUp(int uid, int amount) throws JSONException {
        Account account = account(uid);
        if (amount <= 0 || account.credit < amount) {
            return Api.fail(3, "余额不足，充值失败");
        }
        account.credit -= amount;
        account.toppedUp = true;
        return Api.ok(new JSONObject().put("amount", amount));
    }

    // ---- recommended groups

    /** Notes the groups offered to the user today: joining one of them earns beans once. */
    void recommended(int uid, List<String> groups) {
        Account account = account(uid);
        if (!LocalDate.now().equals(account.recommendDay)) {
            account.recommendDay = LocalDate.now();
            account.recommended.clear();
        }
        account.recommended.addAll(groups);
    }

    /** The beans for joining the group, or null when it was not recommended today (or paid already). */
    JSONObject joined(int uid, String group) throws JSONException {
        Account account = account(uid);
        if (!LocalDate.now().equals(account.recommendDay) || !account.recommended.remove(group)) {
            return null;
        }
        return addBeans(uid, 5);
    }

    // ---- lottery

    private static JSONObject lotteryReply(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("err_code", code).put("err_msg", message));
    }

    private static int chances(Account account) {
        return LocalDate.now().equals(account.drawDay) ? DAILY_DRAWS - account.draws : DAILY_DRAWS;
    }

    private static int category(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /** The prize of a category's order (1-based): type, order, name, descr, required, ... */
    private static JSONObject prize(int category, int order) throws JSONException {
        String[] fields = PRIZES[category][order - 1].split(",");
        String name = order == 2 ? BEAN_PRIZE + "聊豆" : fields[0];
        int required = Integer.parseInt(fields[1]);
        return new JSONObject().put("type", TYPES[category]).put("order", order).put("name", name)
                .put("descr", required > 0 ? name + "碎片" : name).put("icon", "").put("chip_icon", "")
                .put("color", COLORS[order % 2]).put("required", required)
                .put("share_icon", "").put("share_name", name);
    }

    private static JSONArray prizes(String type) throws JSONException {
        JSONArray list = new JSONArray();
        int category = category(type);
        for (int order = 1; category >= 0 && order <= PRIZES[category].length; order++) {
            list.put(prize(category, order));
        }
        return list;
    }

    private static JSONObject prizeByName(String name) throws JSONException {
        for (int category = 0; category < TYPES.length; category++) {
            for (int order = 1; order <= PRIZES[category].length; order++) {
                JSONObject prize = prize(category, order);
                if (prize.getString("name").equals(name) && prize.getInt("required") > 0) {
                    return prize;
                }
            }
        }
        return null;
    }

    private static int chipCount(Account account) {
        int count = 0;
        for (int owned : account.chips.values()) {
            count += owned;
        }
        return count;
    }

    /**
     * A draw costs DRAW_COST beans, needs a chance left today and room in the chip bag. The prize
     * is chosen here, from the user's own sequence: a chip goes into the bag, the bean prize adds
     * its beans. The position is the prize's slot counted the server's way round (slot 1 stays,
     * slot k is 10 - k).
     */
    private Api.Reply draw(int uid, boolean known, String type) throws JSONException {
        Account account = account(uid);
        int category = category(type);
        JSONObject error = !known ? lotteryReply(1, "用户不存在") : category < 0 ? lotteryReply(2, "没有这个奖盘")
                : account.beans < DRAW_COST ? lotteryReply(3, "聊豆不足")
                : chances(account) <= 0 ? lotteryReply(4, "你今天已经没有抽奖机会啦")
                : chipCount(account) >= BAG_SIZE ? lotteryReply(5, "碎片背包已满") : null;
        if (error != null) {
            return new Api.Reply(200, error);
        }
        if (!LocalDate.now().equals(account.drawDay)) {
            account.drawDay = LocalDate.now();
            account.draws = 0;
        }
        account.draws++;
        account.drew = true;
        account.beans -= DRAW_COST;
        int pick = account.luck.nextInt(100);
        int order = 1;
        while (pick >= WEIGHTS[order - 1]) {
            pick -= WEIGHTS[order - 1];
            order++;
        }
        JSONObject prize = prize(category, order);
        // The reply's total is what the draw leaves; the app adds a bean prize to it on its own.
        int total = account.beans;
        if (prize.getInt("required") > 0) {
            account.chips.merge(prize.getString("name"), 1, Integer::sum);
        } else {
            account.beans += BEAN_PRIZE;
        }
        JSONObject user = users.get(uid);
        winners.add(0, new JSONObject().put("user", new JSONObject().put("uid", uid).put("name", user.optString("name")))
                .put("prize_info", prize.getString("descr")));
        return new Api.Reply(200, lotteryReply(0, "").put("chance", chances(account)).put("uid", uid)
                .put("position", order == 1 ? 1 : 10 - order).put("total_bean", total)
                .put("prize", prize));
    }

    private JSONObject chipOf(int uid, JSONObject prize) throws JSONException {
        return new JSONObject(prize.toString()).put("uid", uid)
                .put("owned", account(uid).chips.getOrDefault(prize.getString("name"), 0));
    }

    private JSONArray chips(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> chip : account(uid).chips.entrySet()) {
            JSONObject prize = prizeByName(chip.getKey());
            if (chip.getValue() > 0 && prize != null) {
                list.put(chipOf(uid, prize));
            }
        }
        return list;
    }

    private Api.Reply chip(int uid, String name) throws JSONException {
        JSONObject prize = prizeByName(name);
        if (prize == null) {
            return new Api.Reply(200, lotteryReply(6, "没有这个奖品"));
        }
        JSONObject reply = lotteryReply(0, "");
        JSONObject chip = chipOf(uid, prize);
        for (Iterator<String> keys = chip.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, chip.get(key));
        }
        return new Api.Reply(200, reply);
    }

    private Api.Reply discard(int uid, String name) throws JSONException {
        Account account = account(uid);
        int owned = account.chips.getOrDefault(name, 0);
        if (owned <= 0) {
            return Api.fail(7, "没有这个碎片");
        }
        account.chips.put(name, owned - 1);
        return Api.ok(new JSONObject().put("owned", owned - 1));
    }

    /** A full set of chips (required of them, per prize asked for) is exchanged for the prize. */
    private Api.Reply exchange(int uid, String name, int count) throws JSONException {
        Account account = account(uid);
        JSONObject prize = prizeByName(name);
        int owned = account.chips.getOrDefault(name, 0);
        if (prize == null || owned < prize.getInt("required") * count) {
            return new Api.Reply(200, lotteryReply(8, "暂未集齐" + name + "碎片").put("owned", owned));
        }
        owned -= prize.getInt("required") * count;
        account.chips.put(name, owned);
        return new Api.Reply(200, lotteryReply(0, "").put("owned", owned));
    }
}
