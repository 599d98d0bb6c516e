// Stands in for the recommendation and card-room servers: the recommended sessions (the posts
// whose words match what the user asked about or the topic they swipe through; a feed is not
// given a post it recommended to the user before, a push is), a post's room ("lego_<id>": the
// post itself, then its comments, in the order written, from what Api keeps of the post), its
// history by position and around a message, what users write in it over the socket (comments of
// the post), the likes of the room's messages (the post's own for its first), and the groups
// related to a post.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Rooms implements Api.Endpoints {
    private static final String LEGO_ROOM = "lego_";

    private final Api api;
    /** The posts recommended to each user. */
    private final Map<Integer, Set<Long>> recommended = new HashMap<>();

    Rooms(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/converse/recommend/session/list": return recommend(p);
            case "/converse/topic/session/recommend": return recommend(p, p.optString("topic"), p.optBoolean("single") ? 1 : 10, true);
            case "/arena/room/lego/get": return legoRoom(p);
            case "/arena/room/history/list/by/position": return historyByPosition(p);
            case "/arena/room/history/list/near/by/id": return historyNear(p);
            case "/arena/room/lego/comment/like/up": return likeComment(p, true);
            case "/arena/room/lego/comment/like/down": return likeComment(p, false);
            case "/group/related/list": return relatedGroups(p);
            default: return null;
        }
    }

    /**
     * The first of the context says who asked: a push or a chosen topic asks about its text (a
     * push also for posts given before); the feed's other asks (app start, skip, refresh) for any.
     */
    private Api.Reply recommend(JSONObject p) throws JSONException {
        JSONArray context = p.optJSONArray("context");
        JSONObject asked = context == null || context.length() == 0 ? new JSONObject() : context.getJSONObject(0);
        boolean push = "push".equals(asked.optString("asker"));
        return recommend(p, push || "user_topic".equals(asked.optString("asker")) ? asked.optString("text") : "", 10, !push);
    }

    /**
     * The newest posts holding the text (all posts for none), at most limit, as sessions; each is
     * noted as recommended to the user, and a fresh ask skips those recommended before.
     */
    private Api.Reply recommend(JSONObject p, String text, int limit, boolean fresh) throws JSONException {
        Set<Long> given = recommended.computeIfAbsent(p.optInt("uid"), uid -> new HashSet<>());
        JSONArray sessions = new JSONArray();
        for (int i = api.legos.size() - 1; i >= 0 && sessions.length() < limit; i--) {
            JSONObject lego = api.legos.get(i);
            if (lego.optString("R").contains(text) && (given.add(lego.getLong("lego_id")) || !fresh)) {
                sessions.put(api.session(lego, p.optInt("uid")));
            }
        }
        return Api.ok(new JSONObject().put("sessions", sessions));
    }

    /** The room of a post: its id (the cursor the room's history and socket go by). */
    private Api.Reply legoRoom(JSONObject p) throws JSONException {
        if (api.lego(p.optLong("lego_id")) == null) {
            return Api.fail(1, "帖子不存在");
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("id", LEGO_ROOM + p.optLong("lego_id")));
    }

    /** A post's room as messages: the post (position 1), then each comment. */
    private List<JSONObject> roomMessages(String room, int viewer) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        JSONObject lego = room.startsWith(LEGO_ROOM) ? api.lego(Long.parseLong(room.substring(LEGO_ROOM.length()))) : null;
        if (lego == null) {
            return messages;
        }
        long legoId = lego.getLong("lego_id");
        messages.add(message(room, legoId, 1, lego.getLong("created_at"), lego.getString("R"), lego.getInt("uid"),
                new JSONObject().put("lego_id", legoId), 0, false));
        JSONArray comments = lego.optJSONArray("comments") == null ? new JSONArray() : lego.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            JSONArray likers = likers(comment);
            messages.add(message(room, comment.getLong("msg_id"), i + 2, comment.getLong("created_at"), comment.getString("text"),
                    comment.getInt("uid"), new JSONObject().put("lego_id", legoId).put("comment_id", comment.getLong("msg_id")),
                    likers.length(), Api.has(likers, viewer)));
        }
        return messages;
    }

    private static JSONObject message(String room, long id, double position, long createdAt, String data, int uid,
                                      JSONObject content, int likes, boolean like) throws JSONException {
        return new JSONObject().put("room", room).put("msg_id", id).put("position", position).put("created_at", createdAt)
                .put("likes", likes).put("like", like).put("content", content.put("data", data).put("from", "userbot_" + uid));
    }

    /** A page of the room from start_position on: upward (sort 1, from the oldest) or downward (sort -1, from the newest). */
    private Api.Reply historyByPosition(JSONObject p) throws JSONException {
        List<JSONObject> messages = roomMessages(p.optString("room"), p.optInt("uid"));
        boolean up = p.optInt("sort", 1) >= 0;
        double start = p.optDouble("start_position", 0);
        int limit = p.optInt("limit", 20);
        List<JSONObject> page = new ArrayList<>();
        boolean before = false;
        boolean after = false;
        for (int i = up ? 0 : messages.size() - 1; i >= 0 && i < messages.size(); i += up ? 1 : -1) {
            double position = messages.get(i).getDouble("position");
            if (up ? position < start : position > start) {
                before |= up;
                after |= !up;
            } else if (page.size() < limit) {
                page.add(messages.get(i));
            } else {
                after |= up;
                before |= !up;
            }
        }
        return Api.ok(new JSONObject().put("history_list", new JSONArray(page)).put("loadPre", before)
                .put("loadMore", after).put("total", messages.size()));
    }

    /** The page of a room around a message: up to half a page before it, then it and what follows. */
    private Api.Reply historyNear(JSONObject p) throws JSONException {
        List<JSONObject> messages = roomMessages(p.optString("room"), p.optInt("uid"));
        int at = messages.size() - 1;
        while (at >= 0 && messages.get(at).getLong("msg_id") != p.optLong("msg_id")) {
            at--;
        }
        if (at < 0) {
            return Api.fail(2, "消息不存在");
        }
        int from = Math.max(0, at - 10);
        int to = Math.min(messages.size(), from + 20);
        return Api.ok(new JSONObject().put("history_list", new JSONArray(messages.subList(from, to))).put("loadPre", from > 0)
                .put("loadMore", to < messages.size()).put("total", messages.size()));
    }

    static boolean isPostRoom(String room) {
        return room.startsWith(LEGO_ROOM);
    }

    /**
     * What a user writes in a post's room over the socket becomes a comment of the post (a reply
     * when it refers to a message), with the same checks; the room's message as the room shows
     * it, or null when refused.
     */
    JSONObject say(JSONObject message) throws JSONException {
        String room = message.optString("room");
        JSONObject comment = new JSONObject().put("uid", message.optInt("uid")).put("lego_id", Long.parseLong(room.substring(LEGO_ROOM.length())))
                .put("content", String.valueOf(message.optJSONObject("content"))).put("refer_msg_id", message.optLong("refer_msg_id", -1));
        if (new JSONObject(new String(api.postComment(comment).body, StandardCharsets.UTF_8)).optInt("err_no") != 0) {
            return null;
        }
        List<JSONObject> messages = roomMessages(room, 0);
        return messages.get(messages.size() - 1);
    }

    /** The user likes (or stops liking) a message of a post's room: a comment, or the post itself; its likes now. */
    private Api.Reply likeComment(JSONObject p, boolean up) throws JSONException {
        int uid = p.optInt("uid");
        if (!api.users.containsKey(uid)) {
            return Api.fail(1, "用户不存在");
        }
        long id = p.optLong("msg_id");
        for (JSONObject lego : api.legos) {
            JSONObject liked = lego.getLong("lego_id") == id ? lego : null;
            JSONArray comments = lego.optJSONArray("comments");
            for (int i = 0; liked == null && comments != null && i < comments.length(); i++) {
                liked = comments.getJSONObject(i).getLong("msg_id") == id ? comments.getJSONObject(i) : null;
            }
            if (liked != null) {
                JSONArray likers = likers(liked);
                for (int j = likers.length() - 1; j >= 0; j--) {
                    if (likers.getInt(j) == uid) {
                        likers.remove(j);
                    }
                }
                if (up) {
                    likers.put(uid);
                }
                liked.put("likers", likers);
                return Api.ok(new JSONObject().put("likes", likers.length()));
            }
        }
        return Api.fail(2, "消息不存在");
    }

    /** Public groups whose name or introduction holds the text, other than the post's own, at most limit (a bare list). */
    private Api.Reply relatedGroups(JSONObject p) throws JSONException {
        JSONObject lego = api.lego(p.optLong("lego_id"));
        String own = lego == null ? "" : lego.optString("group");
        String text = p.optString("text");
        JSONArray list = new JSONArray();
        for (Api.Group group : api.groups.values()) {
            String name = group.info.optString("name");
            if (list.length() < p.optInt("limit", 4) && !group.info.optString("group").equals(own)
                    && "PUBLIC".equals(group.info.optString("visibility"))
                    && (name.contains(text) || group.info.optString("desc").contains(text))) {
                list.put(api.groupView(group, p.optInt("uid"), false));
            }
        }
        return new Api.Reply(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray likers(JSONObject comment) {
        return comment.optJSONArray("likers") == null ? new JSONArray() : comment.optJSONArray("likers");
    }
}
