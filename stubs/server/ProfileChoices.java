// Stands in for the servers' lists a profile picks from: the interest topics (the topic map under
// the root the app asks for, each root with its sub topics) and the careers. They are the team's
// data, added by a test's own call (StandInServer.addInterest, addCareer); what the user picks is
// kept on the user by Api's profile posts.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class ProfileChoices implements Api.Endpoints {
    /** Sub topics by root topic name, in the order added. */
    private final Map<String, JSONArray> interests = new LinkedHashMap<>();
    private final JSONArray careers = new JSONArray();
    private long nextId = 1;

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/topic/map/root/sub/list": return topicMap();
            case "/profile/user/career/list": return Api.ok(new JSONObject().put("list", careers));
            default: return null;
        }
    }

    /** Adds a sub topic under its root; returns the topic's id. */
    long addInterest(String root, String topic) throws JSONException {
        long id = nextId++;
        interests.computeIfAbsent(root, name -> new JSONArray())
                .put(new JSONObject().put("id", id).put("display", topic).put("text", topic));
        return id;
    }

    /** Adds a career, its field as its tag; returns its id. */
    long addCareer(String name, String tag) throws JSONException {
        long id = nextId++;
        careers.put(new JSONObject().put("id", id).put("name", name).put("tag", tag));
        return id;
    }

    /** The roots with their sub topics, as a bare array. */
    private Api.Reply topicMap() throws JSONException {
        JSONArray roots = new JSONArray();
        for (Map.Entry<String, JSONArray> root : interests.entrySet()) {
            roots.put(new JSONObject().put("root", root.getKey()).put("sub", root.getValue()));
        }
        return new Api.Reply(200, "application/json; charset=utf-8", roots.toString().getBytes(StandardCharsets.UTF_8));
    }
}
