// Stands in for the bot chat servers: the official rooms (channels) of bots and their bots, each
// bot answering in its own way what it is told (the last words of the room's chat context, or a
// question put to it by name), and the team deleting a room.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BotRooms implements Api.Endpoints {
    private final Api api;
    /** The rooms by name, each its bots: name, nickname, avatar, tags. */
    private final Map<String, List<JSONObject>> rooms = new LinkedHashMap<>();
    private long nextMessageId = 1;

    BotRooms(Api api) throws JSONException, IOException {
        this.api = api;
        JSONObject parrot = bot("bot_parrot", "学舌鸟", 0xFF2E9E5B);
        JSONObject counter = bot("bot_counter", "数数君", 0xFFD9822B);
        JSONObject asker = bot("bot_asker", "好奇宝宝", 0xFF7A4FC9);
        rooms.put("mixture", new ArrayList<>(List.of(parrot, counter, asker)));
        rooms.put("movie", new ArrayList<>(List.of(asker, parrot)));
    }

    private JSONObject bot(String name, String nickname, int color) throws JSONException, IOException {
        return new JSONObject().put("name", name).put("nickname", nickname)
                .put("avatar", api.storeFile(name + ".png", "image/png", Api.solidPng(color)))
                .put("tags", new JSONArray().put(nickname));
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/chatroom/chatbots/get": return bots(p.optString("roomname"));
            case "/chatroom/official/del": return delete(p.optString("name"));
            case "/converse/bot/session/get": return session(p);
            case "/minions/answer/get": return answer(p);
            default: return null;
        }
    }

    private Api.Reply bots(String room) throws JSONException {
        if (!rooms.containsKey(room)) {
            return new Api.Reply(200, new JSONObject().put("err_no", 1).put("err_msg", "频道不存在").put("stack", new JSONArray()));
        }
        JSONArray list = new JSONArray();
        for (JSONObject bot : rooms.get(room)) {
            list.put(new JSONObject(bot.toString()).put("likes", 0).put("mute", false).put("like", false));
        }
        return Api.ok(list);
    }

    private Api.Reply delete(String room) throws JSONException {
        return rooms.remove(room) == null ? Api.fail(1, "频道不存在") : Api.ok(new JSONObject());
    }

    private JSONObject find(String name) {
        for (List<JSONObject> bots : rooms.values()) {
            for (JSONObject bot : bots) {
                if (bot.optString("name").equals(name)) {
                    return bot;
                }
            }
        }
        return null;
    }

    /** What the bot says to the words, in its own way. */
    private static String say(JSONObject bot, String words) {
        switch (bot.optString("name")) {
            case "bot_parrot": return words + "！" + words + "！";
            case "bot_counter": return "这句话有" + words.codePointCount(0, words.length()) + "个字";
            default: return "为什么说「" + words + "」呢？";
        }
    }

    /**
     * The bots named answer the last words of the context, the first as the session's theme and
     * the others as its comments; with no words (the next page of the same round) nothing more is said.
     */
    private Api.Reply session(JSONObject p) throws JSONException {
        JSONArray context = p.optJSONArray("context");
        JSONArray names = p.optJSONArray("botnames");
        List<JSONObject> bots = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject bot = find(names.optString(i));
            if (bot != null) {
                bots.add(bot);
            }
        }
        JSONArray sessions = new JSONArray();
        if (context != null && context.length() > 0 && !bots.isEmpty()) {
            String words = context.getJSONObject(context.length() - 1).optString("text");
            JSONObject first = bots.get(0);
            JSONArray comments = new JSONArray();
            for (JSONObject bot : bots.subList(1, bots.size())) {
                long id = nextMessageId++;
                comments.put(new JSONObject().put("msg_id", id).put("comment_id", id).put("answer", say(bot, words))
                        .put("from", bot.getString("name")).put("author", author(bot)));
            }
            sessions.put(new JSONObject().put("theme", new JSONObject().put("lego_id", nextMessageId++).put("answer", say(first, words))
                    .put("from", first.getString("name")).put("created_at", System.currentTimeMillis()))
                    .put("comments", comments).put("author", author(first)));
        }
        return Api.ok(new JSONObject().put("sessions", sessions));
    }

    private static JSONObject author(JSONObject bot) throws JSONException {
        return new JSONObject().put("uid", 0).put("name", bot.getString("nickname")).put("avatar", bot.getString("avatar"));
    }

    /** One bot answers a question put to it by name. */
    private Api.Reply answer(JSONObject p) throws JSONException {
        JSONObject bot = find(p.optString("botname"));
        if (bot == null || p.optString("ask").isEmpty()) {
            return Api.fail(1, "机器人不在");
        }
        return Api.ok(new JSONObject().put("answer", say(bot, p.optString("ask"))));
    }
}
