/*
 * Lazily creates a single shared instance that calls the points service for the current uid.
 * fetchSigninDays turns the "days" array into SigninDay entries, each with a signed flag and a
 * reward score. doDailySignin performs the sign-in, shows the bean reward and reports the bean
 * delta. Both methods return silently without calling the callback when the request or parsing
 * fails early, so callers get no failure signal.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.JsonUtil;

public class DailySigninManager {

    private static String signinStatusUrl = "https://api.service.example/points_center/user/daily/signin/status?uid=";
    private static String signinCheckUrl = "https://api.service.example/points_center/user/check/daily/signin?uid=";
    private static String signinUrl = "https://api.service.example/points_center/user/daily/signin?uid=";

    /**
     * volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    static volatile DailySigninManager instance;

    public static DailySigninManager getInstance() {
        if (instance == null) {
            synchronized (DailySigninManager.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new DailySigninManager();
                }
            }
        }
        return instance;
    }

    public void fetchSigninDays(final ResultCallback2 callback) {
        HttpClient.get(signinStatusUrl + AppPrefs.getUid(), new HttpClient.HttpCallback() {
            @Override
            public void onResult(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }
                ArrayList<SigninDay> days = new ArrayList<>();
                JSONObject object = JsonUtil.parseObject(s);
                if (object == null) {
                    return;
                }
                JSONArray array = object.optJSONArray("days");
                if (array == null) {
                    return;
                }
                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject dayObject = array.getJSONObject(i);

                        // optInt returns 0 for a missing key. Only state 1 counts as signed, so a
                        // missing or other state means unsigned.
                        int rewardScore = dayObject.optInt("reward_energy_score");
                        int state = dayObject.optInt("state");
                        boolean signed = state == 1;
                        SigninDay day = new SigninDay();
                        day.setSigned(signed);
                        day.setRewardScore(rewardScore);
                        days.add(day);
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                callback.onResult(days);
            }
        });
    }

    public void doDailySignin(final ResultCallback2<Integer> callback) {
        HttpClient.get(signinUrl + AppPrefs.getUid(), new HttpClient.HttpCallback() {
            @Override
            public void onResult(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }

                JSONObject object = JsonUtil.parseObject(s);
                if (object == null) {
                    return;
                }

                if (object != null) {
                    JSONObject beansObject = object.optJSONObject("beans");
                    if (beansObject != null)  {
                        // total_bean_delta goes to both the reward display and the callback. The
                        // callback runs only when the response has a "beans" object.
                        AppController.getInstance().showBeansReward(beansObject.optInt("total_bean_delta"), beansObject.optInt("total_bean"));
                        callback.onResult(beansObject.optInt("total_bean_delta"));
                    }
                }
                // The whole response goes to handleScore whether or not it contained "beans".
                FansGroupManager.getInstance().handleScore(object);
            }
        });
    }
}
