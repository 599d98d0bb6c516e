// Stands in for the servers behind a group's post stream, beyond the posts themselves (kept in
// Api): the users' reported positions, the activities and votes that posts announce, the groups
// related to a post and the titles of the links a post imports.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GroupPosts implements Api.Endpoints {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final Api api;

    GroupPosts(Api api) {
        this.api = api;
    }

    @Override
    public Api.Reply handle(String path, JSONObject p) throws Exception {
        switch (path) {
            case "/profile/user/location/post": return location(p);
            case "/group/activity/get/by/id": return event("activity", p.optInt("id"));
            case "/group/vote/get/by/id": return event("vote", p.optInt("id"));
            case "/third/share/link/title/fetch": return linkTitle(p.optString("url"));
            default: return null;
        }
    }

    /** The other groups a post names in its text, as the viewer sees them: the stream's recommended groups. */
    static JSONArray jumpGroups(Api api, JSONObject lego, int viewer) throws JSONException {
        JSONArray named = new JSONArray();
        for (Api.Group group : api.groups.values()) {
            String name = group.info.optString("name");
            if (!name.isEmpty() && lego.getString("R").contains(name) && !group.info.optString("group").equals(lego.getString("group"))) {
                named.put(api.groupView(group, viewer, false).put("reason", "帖子提到了它"));
            }
        }
        return named;
    }

    /** The user's last position, kept on the user. */
    private Api.Reply location(JSONObject p) throws JSONException {
        JSONObject user = api.users.get(p.optInt("uid"));
        if (user == null) {
            return Api.fail(1, "用户不存在");
        }
        user.put("location", new JSONObject().put("latitude", p.optDouble("latitude")).put("longitude", p.optDouble("longitude"))
                .put("accuracy", p.optDouble("accuracy")).put("time", p.optLong("time")));
        return Api.ok(new JSONObject());
    }

    /**
     * An activity or a vote as the post that announces it holds it (a part {type, id, ...} of
     * the post's text), with its group and post; read bare.
     */
    private Api.Reply event(String type, int id) throws JSONException {
        for (JSONObject lego : api.legos) {
            for (String part : lego.getString("R").split("\\|\\|")) {
                JSONObject event = part.startsWith("{") ? new JSONObject(part) : null;
                if (event != null && type.equals(event.optString("type")) && event.optInt("id") == id) {
                    return new Api.Reply(200, event.put("group", lego.getString("group")).put("lego_id", lego.getLong("lego_id")));
                }
            }
        }
        return Api.fail(1, "activity".equals(type) ? "活动不存在" : "投票不存在");
    }

    /** The title of the page at the link: a page this server holds is read here, any other is fetched. */
    private Api.Reply linkTitle(String url) throws JSONException {
        String held = api.base + "/files/";
        byte[] page = null;
        if (url.startsWith(held)) {
            page = api.files.get(url.substring(held.length()));
        } else {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    page = in.readAllBytes();
                }
            } catch (IOException e) {
                // unreachable: no title
            }
        }
        Matcher title = TITLE.matcher(page == null ? "" : new String(page, StandardCharsets.UTF_8));
        if (!title.find() || title.group(1).trim().isEmpty()) {
            return Api.fail(1, "链接解析失败");
        }
        return Api.ok(new JSONObject().put("title", title.group(1).trim()).put("url", url));
    }
}
