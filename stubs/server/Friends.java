// Stands in for the chat server's friends: friend requests sent and accepted, each user's friends
// (newest first, paged by the time they became friends) and whether others may see that list.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Friends implements Api.Endpoints {
    private final Api api;
    /** Requests waiting for an answer: target uid, then the requesters. */
    private final Map<Integer, List<Integer>> requests = new HashMap<>();
    /** Each user's friends and since when (ms), in the order they became friends. */
    private final Map<Integer, Map<Integer, Long>> friends = new HashMap<>();
    /** Users who keep their friend list to themselves. */
    private final List<Integer> hidden = new ArrayList<>();
    private long lastTime;

    Friends(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/arena/user/friend/application/send": return send(p.optInt("source_uid"), p.optInt("target_uid"));
            case "/arena/user/friend/application/accept": return accept(p.optInt("source_uid"), p.optInt("target_uid"));
            case "/arena/user/friend/list": return list(p);
            case "/arena/user/friend/visibility/put": return visibility(p.optInt("uid"), p.optString("visibility"));
            default: return null;
        }
    }

    private Api.Reply send(int source, int target) throws JSONException {
        if (!api.users.containsKey(source) || !api.users.containsKey(target) || source == target) {
            return answer(1, "用户不存在");
        }
        if (friendsOf(source).containsKey(target)) {
            return answer(2, "你们已经是好友了");
        }
        List<Integer> waiting = requests.computeIfAbsent(target, t -> new ArrayList<>());
        if (!waiting.contains(source)) {
            waiting.add(source);
        }
        return answer(0, "");
    }

    /** The target accepts the source's request: each is the other's friend from now on. */
    private Api.Reply accept(int source, int target) throws JSONException {
        List<Integer> waiting = requests.get(target);
        if (waiting == null || !waiting.remove((Integer) source)) {
            return answer(3, "没有这个好友申请");
        }
        // Distinct times keep the paging cursor (created_at) exact.
        long now = lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        friendsOf(source).put(target, now);
        friendsOf(target).put(source, now);
        return answer(0, "");
    }

    /**
     * other_uid's friends made before start_created_at (all when 0), newest first, at most limit;
     * with the list's visibility. A hidden list shows to its owner alone.
     */
    private Api.Reply list(JSONObject p) throws JSONException {
        int owner = p.optInt("other_uid");
        long before = p.optLong("start_created_at");
        JSONArray list = new JSONArray();
        if (!hidden.contains(owner) || p.optInt("uid") == owner) {
            List<Map.Entry<Integer, Long>> all = new ArrayList<>(friendsOf(owner).entrySet());
            for (int i = all.size() - 1; i >= 0 && list.length() < p.optInt("limit", 20); i--) {
                if (before == 0 || all.get(i).getValue() < before) {
                    JSONObject user = api.users.get(all.get(i).getKey());
                    list.put(api.brief(all.get(i).getKey()).put("gender", user.optInt("gender"))
                            .put("level", user.optInt("level", 1)).put("created_at", all.get(i).getValue()));
                }
            }
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("err_code", 0)
                .put("visibility", hidden.contains(owner) ? "PRIVATE" : "PUBLIC").put("list", list));
    }

    private Api.Reply visibility(int uid, String visibility) throws JSONException {
        hidden.remove((Integer) uid);
        if ("PRIVATE".equals(visibility)) {
            hidden.add(uid);
        }
        return answer(0, "");
    }

    private Map<Integer, Long> friendsOf(int uid) {
        return friends.computeIfAbsent(uid, u -> new LinkedHashMap<>());
    }

    /** The friend endpoints answer with err_code and err_msg. */
    private static Api.Reply answer(int code, String message) throws JSONException {
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("err_code", code).put("err_msg", message));
    }
}
