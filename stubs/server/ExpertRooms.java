// Stands in for the room server's expert rooms (a group's discussion rooms): a room made by its
// host with the members picked, one room as a member reads it, the rooms a user is in (the
// message centre's list), a group's rooms as a user may see them (the public ones and those the
// user is in), joining one while it has room, and the host adding and removing members. Their
// messages go through StandInServer's socket into Api's roomMessages, and reach every member.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ExpertRooms implements Api.Endpoints {
    /** How many people (host included) a room holds. */
    private static final int CAPACITY = 10;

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
            case "/arena/room/expert/get": return get(p.optString("room"), p.optInt("uid"));
            case "/arena/room/expert/user/joined/list": return joined(p.optInt("uid"));
            case "/arena/room/expert/under/group/list": return underGroup(p);
            case "/arena/room/expert/join": return addMembers(p.optString("room"), new JSONArray().put(p.optInt("uid")));
            case "/arena/room/expert/members/add": return addMembers(p.optString("room"), p.optJSONArray("members"));
            case "/arena/room/expert/members/remove": return removeMembers(p.optString("room"), p.optJSONArray("members"));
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
        return Api.ok(new JSONObject().put("room_expert", view(room, uid)));
    }

    /** The room as uid sees it: host and members as users, whether uid is in it, its size and capacity. */
    private JSONObject view(String room, int uid) throws JSONException {
        JSONObject view = new JSONObject(rooms.get(room).toString());
        JSONArray members = new JSONArray();
        for (int i = 0; i < view.getJSONArray("members").length(); i++) {
            members.put(api.brief(view.getJSONArray("members").getInt(i)));
        }
        return view.put("host", api.brief(view.getInt("host"))).put("members", members).put("avatar", "")
                .put("size", members.length() + 1).put("capacity", CAPACITY).put("joined", members(room).contains(uid));
    }

    private Api.Reply get(String room, int uid) throws JSONException {
        return rooms.containsKey(room) ? Api.ok(view(room, uid)) : Api.fail(1, "房间不存在");
    }

    private Api.Reply joined(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (String room : rooms.keySet()) {
            if (members(room).contains(uid)) {
                list.put(view(room, uid));
            }
        }
        return Api.ok(list);
    }

    /** The rooms of a group that uid may see, oldest first from start_created_at on, at most limit. */
    private Api.Reply underGroup(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        JSONArray list = new JSONArray();
        for (String room : rooms.keySet()) {
            JSONObject info = rooms.get(room);
            if (list.length() < p.optInt("limit", 20) && info.getString("group").equals(p.optString("group"))
                    && info.getLong("created_at") >= p.optLong("start_created_at")
                    && (!"PRIVATE".equals(info.getString("visibility")) || members(room).contains(uid))) {
                list.put(view(room, uid));
            }
        }
        return Api.ok(list);
    }

    /** How many rooms a group has (its page's count of discussion rooms). */
    int count(String group) throws JSONException {
        int count = 0;
        for (JSONObject info : rooms.values()) {
            count += info.getString("group").equals(group) ? 1 : 0;
        }
        return count;
    }

    /** The users join the room, as long as it holds them all. */
    private Api.Reply addMembers(String room, JSONArray uids) throws JSONException {
        JSONObject info = rooms.get(room);
        if (info == null || uids == null) {
            return Api.fail(1, "房间不存在");
        }
        List<Integer> in = members(room);
        List<Integer> joining = new ArrayList<>();
        for (int i = 0; i < uids.length(); i++) {
            if (!in.contains(uids.getInt(i)) && !joining.contains(uids.getInt(i))) {
                joining.add(uids.getInt(i));
            }
        }
        if (in.size() + joining.size() > CAPACITY) {
            return Api.fail(2, "讨论组已满~");
        }
        for (int uid : joining) {
            info.getJSONArray("members").put(uid);
        }
        return Api.ok(view(room, uids.optInt(0)));
    }

    /** The users leave the room (its host stays). */
    private Api.Reply removeMembers(String room, JSONArray uids) throws JSONException {
        JSONObject info = rooms.get(room);
        if (info == null || uids == null) {
            return Api.fail(1, "房间不存在");
        }
        JSONArray members = info.getJSONArray("members");
        for (int i = members.length() - 1; i >= 0; i--) {
            if (Api.has(uids, members.getInt(i))) {
                members.remove(i);
            }
        }
        return Api.ok(view(room, info.getInt("host")));
    }
}
