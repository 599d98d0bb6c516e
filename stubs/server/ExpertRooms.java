// Stands in for the room server's expert rooms (a group's discussion rooms): a room made by its
// host with the members picked, one room as a member reads it, and the rooms a user is in (the
// message centre's list). Their messages go through StandInServer's socket into Api's
// roomMessages, and reach every member.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExpertRooms implements Api.Endpoints {
    private final Api api;
    /** The rooms by id: room, name, group, visibility, desc, host (uid), members (uids), created_at. */
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();

    ExpertRooms(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/arena/room/expert/post": return create(p);
            case "/arena/room/expert/get": return get(p.optString("room"));
            case "/arena/room/expert/user/joined/list": return joined(p.optInt("uid"));
            default: return null;
        }
    }

    /** The host and members of a room; none for a room that is not an expert room. */
    List<Integer> members(String room) throws JSONException {
        List<Integer> uids = new ArrayList<>();
        JSONObject info = rooms.get(room);
        if (info != null) {
            uids.add(info.getInt("host"));
            for (int i = 0; i < info.getJSONArray("members").length(); i++) {
                uids.add(info.getJSONArray("members").getInt(i));
            }
        }
        return uids;
    }

    /** A room of uid (its host) and the members picked, read as result.room_expert. */
    private Api.Reply create(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        JSONArray members = p.optJSONArray("members") == null ? new JSONArray() : p.getJSONArray("members");
        if (!api.users.containsKey(uid)) {
            return Api.fail(1, "用户不存在");
        }
        String room = "expert_" + api.token();
        rooms.put(room, new JSONObject().put("room", room).put("name", p.optString("name")).put("group", p.optString("group"))
                .put("visibility", p.optString("visibility", "PUBLIC")).put("desc", p.optString("desc"))
                .put("host", uid).put("members", members).put("created_at", Api.now()));
        return Api.ok(new JSONObject().put("room_expert", view(room)));
    }

    /** The room as its readers see it: host and members as users. */
    private JSONObject view(String room) throws JSONException {
        JSONObject view = new JSONObject(rooms.get(room).toString());
        JSONArray members = new JSONArray();
        for (int i = 0; i < view.getJSONArray("members").length(); i++) {
            members.put(api.brief(view.getJSONArray("members").getInt(i)));
        }
        return view.put("host", api.brief(view.getInt("host"))).put("members", members).put("avatar", "")
                .put("size", members.length() + 1);
    }

    private Api.Reply get(String room) throws JSONException {
        return rooms.containsKey(room) ? Api.ok(view(room)) : Api.fail(1, "房间不存在");
    }

    private Api.Reply joined(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (String room : rooms.keySet()) {
            if (members(room).contains(uid)) {
                list.put(view(room));
            }
        }
        return Api.ok(list);
    }
}
