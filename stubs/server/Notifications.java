// Stands in for the note centre: the group notifications that the other endpoints cause (a post
// submitted to a group's host, a new post of a subscribed group, a post liked, commented on or
// replied to, a post passed by its auditor, a group's relation application to the other group's
// host), kept for their recipient. The message centre's cards list them by kind; a notification
// link reads one by its key.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Notifications implements Api.Endpoints {
    /** The types each card of the message centre lists, by the card's number (as WaMainActivity numbers them). */
    private static final Map<Integer, List<String>> CARDS = Map.of(
            6, List.of("group_member_add"),
            7, List.of("group_lego_audit", "group_lego_forward", "group_lego_post"),
            8, List.of("group_lego_like"),
            9, List.of("group_lego_comment", "group_lego_comment_reply"));

    private final Api api;
    /** Every notification, oldest first: id, key, type, uid (its recipient), created_at, data. */
    private final List<JSONObject> notes = new ArrayList<>();
    private long nextId = 1;

    Notifications(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/note_center/user/notification/get": return get(p.optString("key"));
            case "/note_center/user/notification/list": return list(p);
            default: return null;
        }
    }

    /** A notification of type for to about what from did; none for one's own doing. */
    void record(int to, int from, String type, JSONObject data) throws JSONException {
        if (to == from || !api.users.containsKey(to)) {
            return;
        }
        notes.add(new JSONObject().put("id", nextId++).put("key", api.token()).put("type", type).put("uid", to)
                .put("created_at", Api.now()).put("data", data));
    }

    /** The key of the user's newest notification of the type (what its push carries); null when none. */
    String newestKey(int uid, String type) throws JSONException {
        for (int i = notes.size() - 1; i >= 0; i--) {
            if (notes.get(i).getInt("uid") == uid && notes.get(i).getString("type").equals(type)) {
                return notes.get(i).getString("key");
            }
        }
        return null;
    }

    /** The data every notification about a post carries: its group and the post (id, content). */
    JSONObject about(JSONObject lego) throws JSONException {
        return new JSONObject().put("group", group(lego.getString("group")))
                .put("lego", new JSONObject().put("id", lego.getLong("lego_id")).put("r", lego.getString("R")));
    }

    JSONObject group(String gid) throws JSONException {
        Api.Group group = api.groups.get(gid);
        return new JSONObject().put("group", gid).put("name", group == null ? "" : group.info.optString("name"))
                .put("avatar", group == null ? "" : group.info.optString("avatar"));
    }

    /** One notification by its key, bare (NotificationDetailView maps the whole body). */
    private Api.Reply get(String key) throws JSONException {
        for (JSONObject note : notes) {
            if (note.getString("key").equals(key)) {
                return new Api.Reply(200, new JSONObject(note.toString()).put("err_no", 0));
            }
        }
        return Api.fail(1, "通知不存在");
    }

    /** The user's notifications of a card's kinds, made before `before` (0: now), newest first. */
    private Api.Reply list(JSONObject p) throws JSONException {
        List<String> types = CARDS.getOrDefault(p.optInt("card_type"), List.of());
        long before = p.optLong("before");
        JSONArray list = new JSONArray();
        for (int i = notes.size() - 1; i >= 0; i--) {
            JSONObject note = notes.get(i);
            if (note.getInt("uid") == p.optInt("uid") && types.contains(note.getString("type"))
                    && (before <= 0 || note.getLong("created_at") <= before)) {
                list.put(note);
            }
        }
        return Api.ok(list);
    }
}
