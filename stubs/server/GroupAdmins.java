// Stands in for the group server's endpoints of a group's admins and tools: members who take one
// of the group's admin places (its first auditor is its super admin) and leave them or are
// removed, those who ask when the places are taken, the exclusive titles the host gives members,
// the group's visibility and secret code, whether other groups may take in its posts or its
// picked posts go to its parent, and the groups it takes posts from (its content sources, which
// the team links by hand: StandInServer.takeInPosts). What it stores lives in Api's groups.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GroupAdmins implements Api.Endpoints {
    private final Api api;
    /** Members who asked for an admin place while all were taken: "group uid". */
    private final Set<String> waiting = new LinkedHashSet<>();

    GroupAdmins(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/group/auditor/add": return addAuditor(p);
            case "/group/auditor/leave": return leaveAuditor(p);
            case "/group/user/award/title/post": return giveTitle(p);
            case "/group/user/award/title/list": return titles(p);
            case "/group/visibility/put": return visibility(p);
            case "/group/visibility/code/put": return code(p);
            case "/group/can_observed/put": return flag(p, "can_observed");
            case "/group/can_contribute/parent/put": return flag(p, "can_contribute_parent");
            case "/group/observed/list": return sources(p);
            default: return null;
        }
    }

    /** A member takes a free admin place, or asks for one when all are taken; read as result {err_code, err_msg}. */
    private Api.Reply addAuditor(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        int uid = p.optInt("auditor_uid");
        String error = group == null ? "圈子不存在" : !group.members.containsKey(uid) ? "请先加入圈子~"
                : group.auditors.contains(uid) ? "你已经是管理员了~" : null;
        if (error == null && group.auditors.size() < Api.AUDITOR_PLACES) {
            group.auditors.add(uid);
        } else if (error == null) {
            waiting.add(p.optString("group") + " " + uid);
        }
        return Api.ok(new JSONObject().put("err_code", error == null ? 0 : 1).put("err_msg", error == null ? "" : error));
    }

    /** The admin leaves the place (or is removed from it); the first member still waiting for one takes it. */
    private Api.Reply leaveAuditor(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        if (group == null || !group.auditors.remove((Integer) p.optInt("auditor_uid"))) {
            return Api.fail(1, "不是管理员");
        }
        for (String ask : waiting) {
            int uid = Integer.parseInt(ask.substring(ask.indexOf(' ') + 1));
            if (ask.startsWith(p.optString("group") + " ") && group.members.containsKey(uid)) {
                waiting.remove(ask);
                group.auditors.add(uid);
                break;
            }
        }
        return Api.ok(new JSONObject());
    }

    /** The host (uid) gives the listed members the title. */
    private Api.Reply giveTitle(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        JSONArray members = p.optJSONArray("members");
        String title = p.optString("title").trim();
        if (group == null || members == null || !Api.manages(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        if (title.isEmpty()) {
            return Api.fail(2, "头衔不能为空");
        }
        for (int i = 0; i < members.length(); i++) {
            if (group.members.containsKey(members.optInt(i))) {
                group.titles.put(members.optInt(i), new JSONObject().put("name", title).put("level", 1)
                        .put("type", "award").put("created_at", Api.now()));
            }
        }
        return Api.ok(new JSONObject());
    }

    /** Members with a title, the latest given first, limit of them given before start_created_at (0: from the latest). */
    private Api.Reply titles(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        if (group == null) {
            return Api.fail(1, "圈子不存在");
        }
        List<Map.Entry<Integer, JSONObject>> titled = new ArrayList<>(group.titles.entrySet());
        titled.sort((a, b) -> Long.compare(b.getValue().optLong("created_at"), a.getValue().optLong("created_at")));
        long before = p.optLong("start_created_at") > 0 ? p.optLong("start_created_at") : Long.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, JSONObject> member : titled) {
            if (member.getValue().optLong("created_at") < before && list.length() < p.optInt("limit", 20)) {
                list.put(api.brief(member.getKey()).put("title", member.getValue()));
            }
        }
        return Api.ok(new JSONObject().put("list", list));
    }

    /** The host or super admin makes the group PUBLIC or PRIVATE. */
    private Api.Reply visibility(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        String visibility = p.optString("visibility");
        if (group == null || !Api.manages(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        if (!visibility.equals("PUBLIC") && !visibility.equals("PRIVATE")) {
            return Api.fail(2, "参数错误");
        }
        group.info.put("visibility", visibility);
        return Api.ok(new JSONObject());
    }

    /** The host or super admin sets the code that joining the private group asks for. */
    private Api.Reply code(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        String code = p.optString("visibility_code").trim();
        if (group == null || !Api.manages(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        if (code.isEmpty()) {
            return Api.fail(2, "暗号不能为空");
        }
        group.code = code;
        return Api.ok(new JSONObject());
    }

    /** The host or super admin turns one of the group's sharing flags on or off (the request's field of the same name, less "_parent"). */
    private Api.Reply flag(JSONObject p, String flag) throws JSONException {
        Api.Group group = api.groups.get(p.optString("group"));
        if (group == null || !Api.manages(group, p.optInt("uid"))) {
            return Api.fail(1, "没有权限");
        }
        group.info.put(flag, p.optBoolean(flag.replace("_parent", "")));
        return Api.ok(new JSONObject());
    }

    /** The content sources of observer_group taken in before start_timestamp (none: all), limit of them; read as top-level list. */
    private Api.Reply sources(JSONObject p) throws JSONException {
        Api.Group group = api.groups.get(p.optString("observer_group"));
        if (group == null) {
            return Api.fail(1, "圈子不存在");
        }
        long before = p.optLong("start_timestamp") > 0 ? p.optLong("start_timestamp") : Long.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> source : group.sources.entrySet()) {
            Api.Group taken = api.groups.get(source.getKey());
            if (taken != null && source.getValue() < before && list.length() < p.optInt("limit", 50)) {
                list.put(new JSONObject().put("group", source.getKey()).put("avatar", taken.info.optString("avatar"))
                        .put("name", taken.info.optString("name")).put("desc", taken.info.optString("desc"))
                        .put("total", taken.members.size()).put("timestamp", source.getValue()));
            }
        }
        return new Api.Reply(200, new JSONObject().put("err_no", 0).put("list", list));
    }
}
