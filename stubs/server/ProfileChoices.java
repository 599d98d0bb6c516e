// Stands in for the servers' list of careers a profile picks from (the interest topics are the
// topic map that Topics serves). They are the team's data, added by a test's own call
// (StandInServer.addCareer); what the user picks is kept on the user by Api's profile posts.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileChoices implements Api.Endpoints {
    private final JSONArray careers = new JSONArray();
    private long nextId = 1;

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/profile/user/career/list": return Api.ok(new JSONObject().put("list", careers));
            default: return null;
        }
    }

    /** Adds a career, its field as its tag; returns its id. */
    long addCareer(String name, String tag) throws JSONException {
        long id = nextId++;
        careers.put(new JSONObject().put("id", id).put("name", name).put("tag", tag));
        return id;
    }
}
