// Stands in for the topic servers' map of topics (the team adds them by hand: StandInServer.addTopic)
// and the group server's topic tags: the tags a group takes, each topic's rank list of the groups
// tagged with it by their score, the attention a topic gets each time its list is opened, and the
// gifts users give a group for beans (Points), which move its score. A group's tags are the topic
// objects themselves, held in its info, so the group shows each tag's current size. It also
// suggests keywords: the words of what the server holds (group names and the text of posts) that
// begin with what the user types.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Topics implements Api.Endpoints {
    /** The gifts: beans they cost and the score they give (a negative one takes score). */
    private static final Map<String, int[]> GIFTS = new LinkedHashMap<>();

    static {
        GIFTS.put("戴王冠", new int[]{5, 15});
        GIFTS.put("送花花", new int[]{3, 9});
        GIFTS.put("小心心", new int[]{1, 3});
        GIFTS.put("翻白眼", new int[]{2, -6});
    }

    private final Api api;
    /** The map's topics {id, text, display, subroot, size, score}, in the order added. */
    private final List<JSONObject> topics = new ArrayList<>();

    Topics(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/topic/map/root/sub/list": return map();
            case "/topic/lego/keywords/suggest": return suggest(p.optString("prefix"), p.optInt("limit", 10));
            case "/group/topics/add": return tag(p, true);
            case "/group/topics/remove": return tag(p, false);
            case "/group/topics/get/topic": return rank(p);
            case "/group/topics/add/score": return attention(p);
            case "/group/score/give/gift": return gift(p);
            default: return null;
        }
    }

    /** A topic of the map under the root; its id. */
    int add(String root, String text) throws JSONException {
        JSONObject topic = new JSONObject().put("id", topics.size() + 1).put("text", text).put("display", text)
                .put("subroot", root).put("size", 0).put("score", 0);
        topics.add(topic);
        return topic.getInt("id");
    }

    private JSONObject topic(int id) {
        return id > 0 && id <= topics.size() ? topics.get(id - 1) : null;
    }

    /** The roots with their topics: [{root, sub: [{id, text, display}]}], a bare array. */
    private Api.Reply map() throws JSONException {
        Map<String, JSONArray> roots = new LinkedHashMap<>();
        for (JSONObject topic : topics) {
            roots.computeIfAbsent(topic.getString("subroot"), root -> new JSONArray()).put(new JSONObject()
                    .put("id", topic.getInt("id")).put("text", topic.getString("text")).put("display", topic.getString("display")));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> root : roots.entrySet()) {
            list.put(new JSONObject().put("root", root.getKey()).put("sub", root.getValue()));
        }
        return new Api.Reply(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Tags the group with the listed topics, or takes the tags off. */
    private Api.Reply tag(JSONObject p, boolean add) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        JSONArray ids = p.optJSONArray("topics");
        if (group == null || ids == null) {
            return Api.fail(1, "圈子不存在");
        }
        JSONArray tags = group.info.optJSONArray("topics");
        if (tags == null) {
            group.info.put("topics", tags = new JSONArray());
        }
        for (int i = 0; i < ids.length(); i++) {
            JSONObject topic = topic(ids.optInt(i));
            int at = indexOf(tags, ids.optInt(i));
            if (topic != null && add == (at < 0)) {
                topic.put("size", topic.getInt("size") + (add ? 1 : -1));
                if (add) {
                    tags.put(topic);
                } else {
                    tags.remove(at);
                }
            }
        }
        return Api.ok(new JSONObject());
    }

    private static int indexOf(JSONArray tags, int id) {
        for (int i = 0; i < tags.length(); i++) {
            if (tags.optJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The topic and its groups, the highest score first: result {topic_id, text, display, subroot,
     * score, size, groups}; the groups also at the top, as the tag's tap reads them.
     */
    private Api.Reply rank(JSONObject p) throws JSONException {
        JSONObject topic = topic(p.optInt("topic_id"));
        if (topic == null) {
            return Api.fail(1, "话题不存在");
        }
        List<Api.Group> tagged = new ArrayList<>();
        for (Api.Group group : api.groups.values()) {
            JSONArray tags = group.info.optJSONArray("topics");
            if (tags != null && indexOf(tags, topic.getInt("id")) >= 0) {
                tagged.add(group);
            }
        }
        tagged.sort((a, b) -> Integer.compare(b.info.optInt("score"), a.info.optInt("score")));
        JSONArray groups = new JSONArray();
        for (Api.Group group : tagged) {
            groups.put(ranked(group));
        }
        JSONObject result = new JSONObject().put("topic_id", topic.getInt("id")).put("text", topic.getString("text"))
                .put("display", topic.getString("display")).put("subroot", topic.getString("subroot"))
                .put("score", topic.getInt("score")).put("size", tagged.size()).put("groups", groups);
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("result", result).put("groups", groups));
    }

    private JSONObject ranked(Api.Group group) throws JSONException {
        String gid = group.info.getString("group");
        return new JSONObject().put("group", gid).put("avatar", group.info.optString("avatar"))
                .put("name", group.info.optString("name")).put("desc", group.info.optString("desc"))
                .put("fans_count", group.members.size()).put("score", group.info.optInt("score")).put("size", api.postCount(gid));
    }

    /** The topic's rank list was opened: one more point of attention. */
    private Api.Reply attention(JSONObject p) throws JSONException {
        JSONObject topic = topic(p.optInt("topic_id"));
        if (topic == null || !api.users.containsKey(p.optInt("uid"))) {
            return Api.fail(1, "话题不存在");
        }
        topic.put("score", topic.getInt("score") + 1);
        return Api.ok(new JSONObject().put("score", topic.getInt("score")));
    }

    /**
     * uid gives the group a gift: its beans pay the price and the group's score moves by the gift's.
     * Read as result {error {err_code, err_msg}, group, total_bean}.
     */
    private Api.Reply gift(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        int[] gift = GIFTS.get(p.optString("gift_name"));
        int uid = p.optInt("uid");
        int beans = api.points.addBeans(uid, 0).getInt("total_bean");
        String error = group == null ? "圈子不存在" : gift == null ? "没有这个礼物" : !api.users.containsKey(uid) ? "用户不存在"
                : beans < gift[0] ? "聊豆不足" : null;
        JSONObject result = new JSONObject().put("error", new JSONObject().put("err_code", error == null ? 0 : 1)
                .put("err_msg", error == null ? "" : error));
        if (error == null) {
            beans = api.points.addBeans(uid, -gift[0]).getInt("total_bean");
            group.info.put("score", group.info.optInt("score") + gift[1]);
            result.put("group", ranked(group));
        }
        return Api.ok(result.put("total_bean", beans));
    }

    /** Newest first; the answer repeats the prefix it was asked for. */
    private Api.Reply suggest(String prefix, int limit) throws JSONException {
        Set<String> words = new LinkedHashSet<>();
        for (int i = api.legos.size() - 1; i >= 0; i--) {
            words.add(api.legos.get(i).optString("R").split("\\|\\|")[0].trim());
        }
        for (Api.Group group : api.groups.values()) {
            words.add(group.info.optString("name"));
        }
        JSONArray keywords = new JSONArray();
        for (String word : words) {
            if (!prefix.isEmpty() && word.startsWith(prefix) && keywords.length() < limit) {
                keywords.put(word);
            }
        }
        return Api.ok(new JSONObject().put("prefix", prefix).put("keywords_list", keywords));
    }
}
