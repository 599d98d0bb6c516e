// Stands in for the group server's endpoints of a group's own page: the group a user hosts (made
// on first ask). What it stores lives in Api's groups.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class Groups implements Api.Endpoints {
    private final Api api;

    Groups(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/group/by/host_uid": return byHost(p);
            default: return null;
        }
    }

    /** The first group host_uid hosts, bare as uid sees it; with auto_create one is made for a host who has none. */
    private Api.Reply byHost(JSONObject p) throws JSONException {
        int host = p.optInt("host_uid");
        for (Api.Group group : api.groups.values()) {
            if (Api.isHost(group, host)) {
                return new Api.Reply(200, api.groupView(group, p.optInt("uid"), false).put("err_no", 0));
            }
        }
        JSONObject user = api.users.get(host);
        if (user == null || !p.optBoolean("auto_create")) {
            return Api.fail(1, "圈子不存在");
        }
        String name = user.optString("name").isEmpty() ? "圈子" + host : user.optString("name");
        JSONObject made = new JSONObject(new String(api.createGroup(new JSONObject().put("founder_uid", host)
                .put("name", name + "的圈子").put("desc", "").put("visibility", "PUBLIC")).body, StandardCharsets.UTF_8));
        return made.has("group") ? byHost(p) : Api.fail(2, made.getJSONObject("error").getString("err_msg"));
    }
}
