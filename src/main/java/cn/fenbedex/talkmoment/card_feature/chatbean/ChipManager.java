package cn.fenbedex.talkmoment.card_feature.chatbean;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.UserManager;

/**
 * The lottery: its prizes, the draws, the winners, and the user's prize chips. The server decides
 * each draw from the balance and chances it keeps; this class keeps the chip bag as last loaded
 * and changed here. Its replies carry {error:{err_code, err_msg}, ...}; a discard answers
 * {err_no}.
 */
public class ChipManager {

    private static final String HOST = "https://api.service.example/lottery/";

    private static final ChipManager instance = new ChipManager();

    private final ArrayList<PrizeItem> chips = new ArrayList<>();

    public static ChipManager getInstance() {
        return instance;
    }

    /** How many chips the bag holds. */
    public int getChipCount() {
        int count = 0;
        for (PrizeItem chip : chips) {
            count += chip.owned;
        }
        return count;
    }

    public PrizeItem findChip(String name) {
        for (PrizeItem chip : chips) {
            if (chip.name != null && chip.name.equals(name)) {
                return chip;
            }
        }
        return null;
    }

    public void addChip(PrizeItem chip) {
        if (!chips.contains(chip)) {
            chips.add(chip);
        }
    }

    /** Replaces the bag with the chips as the server listed them. */
    public void saveChips(List<PrizeItem> list) {
        chips.clear();
        chips.addAll(list);
    }

    /** Draws once; the callback gets the whole reply (its error, chance, position, total_bean), or null. */
    public void draw(JSONObject body, final ResultCallback2<JSONObject> callback) {
        HttpClient.postJson(HOST + "user/draw", body.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String response) {
                callback.onResult(parse(e, response));
            }
        });
    }

    /** The prizes of a category and the chances left today: the reply, or null on an error. */
    public void loadPrizes(String type, final ResultCallback2<JSONObject> callback) {
        HttpClient.get(HOST + "prize/list?uid=" + UserManager.getInstance().getUserId() + "&type=" + android.net.Uri.encode(type),
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, String response) {
                        callback.onResult(succeeded(parse(e, response)));
                    }
                });
    }

    /** The user's chips as the server keeps them, or null. */
    public void loadChips(final ResultCallback2<JSONArray> callback) {
        HttpClient.get(HOST + "user/chip/list?uid=" + UserManager.getInstance().getUserId(),
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, String response) {
                        JSONObject reply = succeeded(parse(e, response));
                        callback.onResult(reply == null ? null : reply.optJSONArray("list"));
                    }
                });
    }

    /** The latest winners, or null. */
    public void loadWinners(final ResultCallback2<JSONArray> callback) {
        HttpClient.get(HOST + "winner/list", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String response) {
                JSONObject reply = succeeded(parse(e, response));
                callback.onResult(reply == null ? null : reply.optJSONArray("list"));
            }
        });
    }

    /** Throws away one chip of the named prize; the callback gets the raw reply ({err_no}). */
    public void discardChip(final String name, final ResultCallback2<String> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("uid", UserManager.getInstance().getUserId());
            body.put("name", name);
            HttpClient.postJson(HOST + "user/chip/discard", body.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String response) {
                    callback.onResult(e == null ? response : null);
                }
            });
        } catch (Exception e) {
            callback.onResult(null);
        }
    }

    static JSONObject parse(Exception e, String response) {
        if (e != null || response == null) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (Exception parseError) {
            return null;
        }
    }

    /** The reply when its error code is 0, else null. */
    static JSONObject succeeded(JSONObject reply) {
        if (reply == null) {
            return null;
        }
        JSONObject error = reply.optJSONObject("error");
        return error == null || error.optInt("err_code", -1) == 0 ? reply : null;
    }
}
