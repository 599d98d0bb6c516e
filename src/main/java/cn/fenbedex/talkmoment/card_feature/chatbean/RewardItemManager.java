package cn.fenbedex.talkmoment.card_feature.chatbean;

import cn.fenbedex.corelib.core.ResultCallback2;

import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.UserManager;

/**
 * A prize whose chips the user collects: how many are owned of how many required, and the
 * exchange of a full set, which the server checks against the chips it keeps. Replies carry
 * {error:{err_code, err_msg}, ...}.
 */
public class RewardItemManager {

    private static final String HOST = "https://api.service.example/lottery/";

    private static final RewardItemManager instance = new RewardItemManager();

    public static RewardItemManager getInstance() {
        return instance;
    }

    /** The user's state of the named prize (uid, type, order, name, owned, required, icons), or null. */
    public void queryItem(String name, final ResultCallback2<JSONObject> callback) {
        HttpClient.get(HOST + "user/chip/get?uid=" + UserManager.getInstance().getUserId() + "&name=" + android.net.Uri.encode(name),
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, String response) {
                        callback.onResult(ChipManager.succeeded(ChipManager.parse(e, response)));
                    }
                });
    }

    /** Exchanges chips for the prize; the callback gets the whole reply (its error, owned), or null. */
    public void exchange(JSONObject body, final ResultCallback2<JSONObject> callback) {
        HttpClient.postJson(HOST + "user/chip/exchange", body.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String response) {
                callback.onResult(ChipManager.parse(e, response));
            }
        });
    }
}
