// Stands in for the group server's endpoints of a group's own page: the group a user hosts (made
// on first ask), the host's moderation of members (active members, 小黑屋, removal), the group's
// location and the map's place search, and parent/child relations between groups, applied for by
// one host and accepted by the other, listed and ended; and of the group directory: the groups a
// user joined, the categories the team puts public groups in (StandInServer.putInCategory) and
// their groups, and a group's album (its posts with pictures or videos). What it stores lives in
// Api's groups (and its places and posts).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Groups implements Api.Endpoints {
    private final Api api;
    /** Relation applications waiting for the other host: child_group, parent_group, source_uid. */
    private final List<JSONObject> applications = new ArrayList<>();

    Groups(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/group/by/host_uid": return byHost(p);
            case "/group/active/members/set": return active(p, true);
            case "/group/active/members/unset": return active(p, false);
            case "/group/member/block": return block(p, true);
            case "/group/member/unblock": return block(p, false);
            case "/group/members/remove": return remove(p);
            case "/group/location/put": return location(p);
            case "/group/map/shop/list/by/name": return places(p);
            case "/group/child/relation/application/send": return apply(p, "child_group");
            case "/group/parent/relation/application/send": return apply(p, "parent_group");
            case "/group/relation/application/accept": return answer(p, true);
            case "/group/relation/application/refuse": return answer(p, false);
            case "/group/relation/related/group/list": return related(p);
            case "/group/relation/del": return unrelate(p);
            case "/group/recommend/joined/list": return joined(p);
            case "/group/category/list": return categories(p);
            case "/group/category/all/list": return categorySections(p);
            case "/group/list/by/category": return byCategory(p);
            case "/group/lego/media/list": return api.listLegos(p, Groups::hasMedia);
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

    /** Makes the listed members active members of the group, or no longer. */
    private Api.Reply active(JSONObject p, boolean set) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        JSONArray members = p.optJSONArray("members");
        if (group == null || members == null) {
            return Api.fail(1, "圈子不存在");
        }
        for (int i = 0; i < members.length(); i++) {
            int uid = members.optInt(i);
            if (!set) {
                group.active.remove(uid);
            } else if (group.members.containsKey(uid)) {
                group.active.putIfAbsent(uid, Api.now() / 1000);
            }
        }
        return Api.ok(new JSONObject());
    }

    /** The host shuts a member in (小黑屋) or lets the member out. */
    private Api.Reply block(JSONObject p, boolean in) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        Integer member = p.optInt("member_uid");
        if (group == null || !Api.isHost(group, p.optInt("auditor_uid"))) {
            return Api.fail(1, "没有权限");
        }
        group.blockedMembers.remove(member);
        if (in && group.members.containsKey(member)) {
            group.blockedMembers.add(member);
        }
        return Api.ok(new JSONObject());
    }

    /** The host (uid) removes the listed members from the group. */
    private Api.Reply remove(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        JSONArray members = p.optJSONArray("members");
        if (group == null || members == null || !Api.isHost(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        for (int i = 0; i < members.length(); i++) {
            Integer uid = members.optInt(i);
            if (!Api.isHost(group, uid)) {
                group.members.remove(uid);
                group.topped.remove(uid);
                group.subscribers.remove(uid);
                group.active.remove(uid);
                group.auditors.remove(uid);
            }
        }
        return Api.ok(new JSONObject());
    }

    /** The host (or super admin) sets where the group is: location {address} of the group. */
    private Api.Reply location(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        if (group == null || !Api.manages(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        group.info.put("location", new JSONObject().put("address", p.optString("address")));
        return Api.ok(new JSONObject());
    }

    /** The places whose name holds name (all without one), 20 past offset; a bare array. */
    private Api.Reply places(JSONObject p) throws JSONException {
        String name = p.optString("name").trim();
        int skip = p.optInt("offset");
        JSONArray found = new JSONArray();
        for (JSONObject place : api.places) {
            if (place.getString("name").contains(name) && skip-- <= 0 && found.length() < 20) {
                found.put(place);
            }
        }
        return array(found);
    }

    /** The host (uid) of the applying side (side: its group's field) asks the other host to relate the two groups. */
    private Api.Reply apply(JSONObject p, String side) throws JSONException {
        Api.Group child = api.groups.get(p.optString("child_group"));
        Api.Group parent = api.groups.get(p.optString("parent_group"));
        if (child == null || parent == null || child == parent) {
            return Api.fail(1, "圈子不存在");
        }
        if (!Api.isHost(api.groups.get(p.optString(side)), p.optInt("uid"))) {
            return Api.fail(2, "只有圈主可以申请");
        }
        if (parent.children.contains(p.optString("child_group"))) {
            return Api.fail(3, "已经是子圈了");
        }
        applications.add(new JSONObject().put("child_group", p.optString("child_group"))
                .put("parent_group", p.optString("parent_group")).put("source_uid", p.optInt("uid")).put("side", side));
        Api.Group other = side.equals("child_group") ? parent : child;
        api.notifications.record(other.info.optInt("host_uid"), p.optInt("uid"), "group_member_add", new JSONObject()
                .put("source_user", api.brief(p.optInt("uid"))).put("parent_group", api.notifications.group(p.optString("parent_group")))
                .put("child_group", api.notifications.group(p.optString("child_group")))
                .put("relation_type", side.equals("parent_group") ? "parent" : "child").put("status", 0).put("created_at", Api.now()));
        return Api.ok(new JSONObject());
    }

    /** The other host (uid) accepts or refuses the application of source_uid; accepted, the child joins the parent's children. */
    private Api.Reply answer(JSONObject p, boolean accept) throws JSONException {
        for (Iterator<JSONObject> it = applications.iterator(); it.hasNext(); ) {
            JSONObject application = it.next();
            String other = application.getString("side").equals("child_group") ? "parent_group" : "child_group";
            if (application.getString("child_group").equals(p.optString("child_group"))
                    && application.getString("parent_group").equals(p.optString("parent_group"))
                    && application.getInt("source_uid") == p.optInt("source_uid")
                    && Api.isHost(api.groups.get(application.getString(other)), p.optInt("uid"))) {
                it.remove();
                if (accept) {
                    api.groups.get(p.optString("parent_group")).children.add(p.optString("child_group"));
                }
                return Api.ok(new JSONObject());
            }
        }
        return Api.fail(1, "没有这个申请");
    }

    /** The group's children and parents as uid sees them, limit of each; read as {err_no, children, parents}. */
    private Api.Reply related(JSONObject p) throws JSONException {
        String gid = p.optString("group");
        Api.Group group = api.groups.get(gid);
        if (group == null) {
            return Api.fail(1, "圈子不存在");
        }
        JSONArray children = new JSONArray();
        JSONArray parents = new JSONArray();
        for (Api.Group other : api.groups.values()) {
            if (group.children.contains(other.info.getString("group")) && children.length() < p.optInt("limit", 20)) {
                children.put(api.groupView(other, p.optInt("uid"), false));
            }
            if (other.children.contains(gid) && parents.length() < p.optInt("limit", 20)) {
                parents.put(api.groupView(other, p.optInt("uid"), false));
            }
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("children", children).put("parents", parents));
    }

    /** The host (uid) of either group ends the relation of child_group to parent_group. */
    private Api.Reply unrelate(JSONObject p) throws JSONException {
        Api.Group child = api.groups.get(p.optString("child_group"));
        Api.Group parent = api.groups.get(p.optString("parent_group"));
        if (child == null || parent == null || !parent.children.contains(p.optString("child_group"))) {
            return Api.fail(1, "没有这个关系");
        }
        if (!Api.isHost(child, p.optInt("uid")) && !Api.isHost(parent, p.optInt("uid"))) {
            return Api.fail(2, "只有圈主可以解除关系");
        }
        parent.children.remove(p.optString("child_group"));
        return Api.ok(new JSONObject());
    }

    /** The groups uid has joined, special-followed ones first: result {list, total}. */
    private Api.Reply joined(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        if (!api.users.containsKey(uid)) {
            return Api.fail(1, "用户不存在");
        }
        List<Api.Group> mine = new ArrayList<>();
        for (Api.Group group : api.groups.values()) {
            if (group.members.containsKey(uid)) {
                mine.add(group);
            }
        }
        mine.sort((a, b) -> Boolean.compare(b.topped.containsKey(uid), a.topped.containsKey(uid)));
        JSONArray list = new JSONArray();
        for (Api.Group group : mine) {
            list.put(api.groupView(group, uid, false));
        }
        return Api.ok(new JSONObject().put("list", list).put("total", list.length()));
    }

    /** The public groups of each category, in the order the categories were first given. */
    private Map<String, List<Api.Group>> categorized() {
        Map<String, List<Api.Group>> categories = new LinkedHashMap<>();
        for (Api.Group group : api.groups.values()) {
            if (!group.info.optString("category").isEmpty() && !"PRIVATE".equals(group.info.optString("visibility"))) {
                categories.computeIfAbsent(group.info.optString("category"), name -> new ArrayList<>()).add(group);
            }
        }
        return categories;
    }

    /** The categories [{name, top_post}], top_post the picture of the category's first group; a bare array. */
    private Api.Reply categories(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Api.Group>> category : categorized().entrySet()) {
            list.put(new JSONObject().put("name", category.getKey()).put("top_post", category.getValue().get(0).info.optString("avatar")));
        }
        return array(list);
    }

    /** Each category with its groups as host (the user) sees them: [{name, list}], a bare array. */
    private Api.Reply categorySections(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Api.Group>> category : categorized().entrySet()) {
            JSONArray groups = new JSONArray();
            for (Api.Group group : category.getValue()) {
                groups.put(api.groupView(group, p.optInt("host"), false));
            }
            list.put(new JSONObject().put("name", category.getKey()).put("list", groups));
        }
        return array(list);
    }

    /** limit groups of category name past offset, as host sees them, each with the category's cover; a bare array. */
    private Api.Reply byCategory(JSONObject p) throws JSONException {
        List<Api.Group> groups = categorized().getOrDefault(p.optString("name"), new ArrayList<>());
        JSONArray list = new JSONArray();
        for (int i = p.optInt("offset"); i < groups.size() && list.length() < p.optInt("limit", 20); i++) {
            list.put(api.groupView(groups.get(i), p.optInt("host"), false)
                    .put("category_background", groups.get(0).info.optString("avatar")));
        }
        return array(list);
    }

    /** A post with pictures or a video: its first card is one (an image, multi_image or video object, or a picture's src). */
    private static boolean hasMedia(JSONObject lego) {
        String first = lego.optString("R").split("\\|\\|")[0].trim();
        try {
            JSONObject card = new JSONObject(first);
            return card.has("src") || Arrays.asList("image", "multi_image", "video").contains(card.optString("type"));
        } catch (JSONException e) {
            return false;
        }
    }

    private static Api.Reply array(JSONArray list) {
        return new Api.Reply(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }
}
