// Stands in for the recommendation and card-room servers: the recommended sessions (the posts
// whose words match what the user asked about), a post's room ("lego_<id>": the post itself,
// then its comments, in the order written, from what Api keeps of the post), its history by
// position, the likes of the room's messages (the post's own for its first), and the groups
// related to a post.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Rooms implements Api.Endpoints {
    private static final String LEGO_ROOM = "lego_";

    private final Api api;

    Rooms(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/converse/recommend/session/list": return recommend(p);
            case "/arena/room/lego/get": return legoRoom(p);
            case "/arena/room/history/list/by/position": return historyByPosition(p);
            case "/arena/room/lego/comment/like/up": return likeComment(p, true);
            case "/arena/room/lego/comment/like/down": return likeComment(p, false);
            case "/group/related/list": return relatedGroups(p);
            default: return null;
        }
    }

    /** The newest posts holding the words the user asked about (all posts when none was asked), as sessions. */
    private Api.Reply recommend(JSONObject p) throws JSONException {
        JSONArray context = p.optJSONArray("context");
        String text = context == null || context.length() == 0 ? "" : context.getJSONObject(0).optString("text");
        JSONArray sessions = new JSONArray();
        for (int i = api.legos.size() - 1; i >= 0 && sessions.length() < 10; i--) {
            if (api.legos.get(i).optString("R").contains(text)) {
                sessions.put(api.session(api.legos.get(i), p.optInt("uid")));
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
