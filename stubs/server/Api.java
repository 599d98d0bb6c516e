// Stands in for the app's servers (api.example, api.service.example, chatbot.api.*.example, the
// upload host, ...): their HTTP endpoints, answering in the shapes the app's callers read and
// keeping in memory what the app sends (users, devices, codes, groups and members, posts, files,
// stats). Every host maps onto this one server, so only the path picks the endpoint.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import cn.fenbedex.talkmoment.WaCrypto;

final class Api {
    /** The group the app opens on its home screen (FansGroupMenuView). */
    static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";
    /** The home group's host; new uids start above every uid the app treats specially. */
    static final int ADMIN_UID = 100000;
    private static final int FIRST_UID = 200001;

    /** Fields a user's own view leaves out; the public view also leaves out token and phone. */
    private static final String[] SECRET_FIELDS = {"password", "device_info", "third_party"};

    /** Profile posts: path, the user field it sets, the request field it reads. */
    private static final String[][] PROFILE_POSTS = {
            {"/profile/user/name/post", "name", "name"},
            {"/profile/user/career/post", "career_id", "career_id"},
            {"/profile/user/taste/post", "taste", "taste"},
            {"/profile/user/desc/post", "descr", "descr"},
            {"/profile/user/school/post", "school", "school"},
            {"/user/app/update/birthday", "birthday", "birthday"},
            {"/user/app/update/gender", "gender", "gender"},
            {"/profile/user/avatar/post", "avatar", "avatar_url"},
            {"/profile/user/background/post", "background", "image"},
    };

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, JSONObject json) {
            this(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Group {
        final JSONObject info = new JSONObject();
        final Map<Integer, Long> members = new LinkedHashMap<>();
        String code = "";
    }

    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<JSONObject> legos = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JSONObject> stats = new ArrayList<>();
    private int nextUid = FIRST_UID;
    private long nextLegoId = 1;

    /** base: this server's own URL, which file URLs and the socket address are given under. */
    Api(String base) {
        this.base = base;
        try {
            JSONObject admin = new JSONObject().put("uid", ADMIN_UID).put("name", "聊点").put("avatar", "")
                    .put("token", token()).put("created_at", System.currentTimeMillis());
            users.put(ADMIN_UID, admin);
            Group home = new Group();
            home.info.put("group", HOME_GROUP).put("name", "聊点").put("desc", "")
                    .put("avatar", storeFile("home_group_avatar.png", "image/png", solidPng(0xFF3A7BD5)))
                    .put("background", "").put("visibility", "PUBLIC").put("host_uid", ADMIN_UID)
                    .put("created_at", System.currentTimeMillis());
            home.members.put(ADMIN_UID, System.currentTimeMillis());
            groups.put(HOME_GROUP, home);
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The verification code last sent to phone (the text message a real server would send). */
    synchronized String sentCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    synchronized Reply handle(String method, String path, Map<String, String> query, byte[] body, String type) {
        try {
            if (path.equals("/upload")) {
                return upload(query.get("key"), body, type);
            }
            if (path.startsWith("/files/") && method.equals("GET")) {
                String key = path.substring("/files/".length());
                return files.containsKey(key) ? new Reply(200, fileTypes.get(key), files.get(key)) : notFound();
            }
            JSONObject p = params(query, body);
            for (String[] post : PROFILE_POSTS) {
                if (post[0].equals(path)) {
                    JSONObject user = users.get(p.optInt("uid"));
                    if (user == null) {
                        return fail(1, "用户不存在");
                    }
                    user.put(post[1], p.opt(post[2]));
                    return ok(new JSONObject());
                }
            }
            switch (path) {
                case "/user/init": return userInit(p);
                case "/user/sync": return userSync(p);
                case "/user/get":
                case "/user/app/get/user/by/uid": return userGet(p);
                case "/profile/user/device_info/post": return deviceInfo(p);
                case "/user/vcode/get": return sendCode(p);
                case "/user/login/with/captcha": return loginWithCode(p);
                case "/user/app/login/with/password": return loginWithPassword(p);
                case "/user/app/register": return register(p);
                case "/user/app/reset/password": return resetPassword(p, userByPhone(p.optString("phone")));
                case "/user/app/modify/password": return resetPassword(p, users.get(p.optInt("uid")));
                case "/user/third/party/login": return thirdPartyLogin(p);
                case "/user/app/third/party/bind/with/phone": return bindPhone(p);
                case "/authorizer/check/token": return fail(1, "token refused");
                case "/versions/get/by/channel": return ok(JSONObject.NULL);
                case "/stats/post/user/first/start":
                case "/stats/post/user/activate/time":
                case "/stats/post/user/time/length":
                    stats.add(p.put("path", path));
                    return ok(new JSONObject());
                case "/arena/server/address/get":
                    return new Reply(200, new JSONObject().put("err_no", 0).put("address", base.replaceFirst("^https?://", "")));
                case "/group/get": return groupGet(p);
                case "/group/join": return groupJoin(p);
                case "/group/lego/multi/post": return postLegos(p);
                case "/group/lego/list": return listLegos(p, lego -> true);
                case "/group/lego/unaudited/list": return listLegos(p, lego -> !lego.has("audit"));
                case "/group/lego/hot/list": return listLegos(p, lego -> lego.optBoolean("top"));
                case "/points_center/user/points/get": return userPoints(p);
                default: return notFound();
            }
        } catch (JSONException | RuntimeException e) {
            return new Reply(500, new JSONObject(Map.of("err_no", 500, "err_msg", String.valueOf(e))));
        }
    }

    // ---- replies and requests

    private static Reply ok(Object result) throws JSONException {
        return new Reply(200, new JSONObject().put("err_no", 0).put("result", result));
    }

    private static Reply fail(int code, String message) throws JSONException {
        return new Reply(200, new JSONObject().put("err_no", code).put("err_msg", message));
    }

    private static Reply notFound() {
        return new Reply(404, new JSONObject(Map.of("err_no", 404, "err_msg", "no such endpoint")));
    }

    /**
     * The request's fields: the JSON body, its "data" decoded when it carries the protocol's
     * {data: aes(json), sign} shell, and the query parameters over them.
     */
    private static JSONObject params(Map<String, String> query, byte[] body) throws JSONException {
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
        JSONObject p = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (p.has("sign") && p.opt("data") instanceof String) {
            checkSign(p.getString("sign"));
            p = new JSONObject(aesDecode(p.getString("data")));
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            p.put(entry.getKey(), entry.getValue());
        }
        return p;
    }

    /** The server's RSA private key (PKCS8, Base64), the pair of WaCrypto.RSA_PUBLIC_KEY. */
    private static final String RSA_PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAJBc73htWUd9DZfslE4F4MIdBYR++h4uD09u5efKy/rSa674Xi8O1IFA4bJfHqcxVCMz9gbey2lEjyqjSaX9kNALuQW/TgHAUka9plj6T0+IVHy45P+Ih9wOEW/2LH2TLzwhcozzsy6mm1H94uFx91hAUhfXsYGrkLQzrmGV+o7JAgMBAAECgYAUSObCQHU00RrNn+nH29YU2ICbuT7aakTu96l47DtEw3frlk0fpiEQh2YfSvPS8OC+cJDvrrMc18wZJOgWmZ5VEk7EwJxn2GY4wNwZ+1ISrT6b/IWnWL3rPtidYQoP5Mpcut/Rsnf0yavmCZeeYtcKwfR/+SMZu2qmIi5c5kHZTQJBAOr0i32ZR08wtRXMlZ7y1jD9oOaM5pUE2Iaf4myJvufpTgGvYuxihjyeeXa59W5JEj5AT7xNLMGXeTSRVeqCXZ0CQQCdSyMrsPLhcJlf795E5AEZT3GTH7PcVyAdF8ujRMUb1zl2JDX0HXqBnLkEb0M5F8NydpXOgovt0fZJmIP2ZYQdAkEA2j+wt0nDeKcI/yfcMBropfdjF+X4ZqJqs5sfC61kXS5V3LDbVjMq+HJI5+VTO0+7F4JLzuFtWqLm3tLGGSFh7QJAWthZoNNbA99/hcxJCGrTQ6YBh6KIw9rCHmtu3oZKfVDpzBUP4ETiS1eT+D62iZPy+voIfbQiUyGv6EOg+78X9QJAIJ3qGQZTCslIc9IB0VK71oiPLfNrizQIPOm5NtanFlzU1ZQlDv+pMQASQLXrERaf8PZRK2ulMkhWLeQUDAFPoQ==";

    /** A sign must open with the private key: made with the app's public key, and whole. */
    private static void checkSign(String sign) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(RSA_PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            cipher.doFinal(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            throw new IllegalArgumentException("sign does not open", e);
        }
    }

    /** The inverse of WaCrypto.aesEncode. */
    private static String aesDecode(String data) {
        try {
            byte[] key = WaCrypto.AES_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("data does not decode", e);
        }
    }

    private String token() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            builder.append(String.format("%02x", random.nextInt(256)));
        }
        return builder.toString();
    }

    // ---- users

    private JSONObject newUser() throws JSONException {
        JSONObject user = new JSONObject().put("uid", nextUid++).put("name", "").put("avatar", "")
                .put("token", token()).put("created_at", System.currentTimeMillis());
        users.put(user.getInt("uid"), user);
        return user;
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (!phone.isEmpty() && phone.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as the user sees itself (with token and phone), or as others see it. */
    private static JSONObject view(JSONObject user, boolean own) throws JSONException {
        JSONObject view = new JSONObject(user.toString());
        for (String field : SECRET_FIELDS) {
            view.remove(field);
        }
        if (!own) {
            view.remove("token");
            view.remove("phone");
        }
        return view;
    }

    private JSONObject brief(int uid) throws JSONException {
        JSONObject user = users.get(uid);
        return new JSONObject().put("uid", uid).put("name", user == null ? "" : user.optString("name"))
                .put("avatar", user == null ? "" : user.optString("avatar"));
    }

    /** The account of a device (by IMEI, else MAC), created on its first call; result = uid. */
    private Reply userInit(JSONObject p) throws JSONException {
        String imei = p.optString("imei");
        String mac = p.optString("mac");
        String device = !imei.isEmpty() ? "imei:" + imei : !mac.isEmpty() ? "mac:" + mac : null;
        Integer uid = device == null ? null : devices.get(device);
        if (uid == null) {
            uid = newUser().getInt("uid");
            if (device != null) {
                devices.put(device, uid);
            }
        }
        users.get(uid).put("channel", p.optString("channel")).put("version", p.optString("version"));
        return ok(uid);
    }

    private Reply userSync(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        user.put("channel", p.optString("channel")).put("version", p.optString("version"));
        return ok(view(user, true));
    }

    private Reply userGet(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        return user == null ? fail(1, "用户不存在") : ok(view(user, false));
    }

    private Reply deviceInfo(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        user.put("device_info", p.opt("device_info"));
        return ok(new JSONObject());
    }

    /** Sends a code for action (login, register, reset, bind) to the phone; logged here. */
    private Reply sendCode(JSONObject p) throws JSONException {
        String phone = p.optString("phone");
        String action = p.optString("action");
        if (!phone.matches("\\d{5,}")) {
            return fail(6, "手机号格式不正确");
        }
        boolean known = userByPhone(phone) != null;
        if (known && (action.equals("register") || action.equals("bind"))) {
            return fail(2, "该手机号已注册");
        }
        if (!known && (action.equals("login") || action.equals("reset"))) {
            return fail(3, "该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new String[]{code, action});
        System.out.println("[stand-in server] text message to " + phone + ": code " + code + " (" + action + ")");
        return ok(new JSONObject());
    }

    /** True, and the code used up, when code is the one last sent to phone for action. */
    private boolean useCode(String phone, String code, String action) {
        String[] sent = codes.get(phone);
        if (sent == null || !sent[0].equals(code) || !sent[1].equals(action)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    private Reply loginWithCode(JSONObject p) throws JSONException {
        JSONObject user = userByPhone(p.optString("phone"));
        if (user == null) {
            return fail(3, "该手机号未注册");
        }
        if (!useCode(p.optString("phone"), p.optString("vcode"), "login")) {
            return fail(4, "验证码错误");
        }
        return ok(view(user, true));
    }

    private Reply loginWithPassword(JSONObject p) throws JSONException {
        JSONObject user = userByPhone(p.optString("phone"));
        if (user == null || !user.optString("password").equals(p.optString("password"))) {
            return fail(5, "手机号或密码错误");
        }
        return ok(view(user, true));
    }

    /** Gives the anonymous account (uid) a phone and password, or a new account if it has one. */
    private Reply register(JSONObject p) throws JSONException {
        String phone = p.optString("phone");
        if (userByPhone(phone) != null) {
            return fail(2, "该手机号已注册");
        }
        if (!useCode(phone, p.optString("captcha"), "register")) {
            return fail(4, "验证码错误");
        }
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null || user.has("phone") || user.has("third_party")) {
            user = newUser();
        }
        user.put("phone", phone).put("password", p.optString("password"));
        return ok(view(user, true));
    }

    private Reply resetPassword(JSONObject p, JSONObject user) throws JSONException {
        String phone = p.optString("phone");
        if (user == null || !phone.equals(user.optString("phone"))) {
            return fail(3, "该手机号未注册");
        }
        if (!useCode(phone, p.optString("captcha"), "reset")) {
            return fail(4, "验证码错误");
        }
        user.put("password", p.optString("password"));
        return ok(new JSONObject());
    }

    /** The account bound to the platform's user id, created on its first sign-in. */
    private Reply thirdPartyLogin(JSONObject p) throws JSONException {
        String id = "";
        for (String key : new String[]{"openid", "unionid", "uid", "code"}) {
            if (id.isEmpty()) {
                id = p.optString(key);
            }
        }
        if (id.isEmpty()) {
            return fail(7, "缺少第三方账号");
        }
        String account = p.optString("platform") + ":" + id;
        for (JSONObject user : users.values()) {
            if (account.equals(user.optString("third_party"))) {
                return ok(view(user, true));
            }
        }
        JSONObject user = newUser().put("third_party", account).put("name", p.optString("nickname", p.optString("name")));
        return ok(view(user, true));
    }

    private Reply bindPhone(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        String phone = p.optString("phone");
        if (user == null) {
            return fail(1, "用户不存在");
        }
        if (userByPhone(phone) != null) {
            return fail(2, "该手机号已注册");
        }
        if (!useCode(phone, p.optString("vcode"), "bind")) {
            return fail(4, "验证码错误");
        }
        user.put("phone", phone);
        return ok(view(user, true));
    }

    // ---- groups and posts

    private int postCount(String gid) {
        int count = 0;
        for (JSONObject lego : legos) {
            if (gid.equals(lego.optString("group"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The group as uid sees it. group/get answers it both bare (FansGroupManager.fetchGroup parses
     * the whole body) and as result of {err_no, result} (getGroupDetail): the same path, two readers.
     */
    private Reply groupGet(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        if (group == null) {
            return fail(1, "圈子不存在");
        }
        int uid = p.optInt("uid");
        JSONObject view = new JSONObject(group.info.toString());
        int host = (Integer) view.remove("host_uid");
        view.put("host", brief(host)).put("founder", brief(host));
        JSONArray members = new JSONArray();
        for (int member : group.members.keySet()) {
            members.put(brief(member));
        }
        int posts = postCount(group.info.getString("group"));
        view.put("members", members).put("total", group.members.size()).put("size", posts).put("count", posts)
                .put("joined", group.members.containsKey(uid)).put("auditors", new JSONArray());
        if (p.has("with_children") || p.has("with_parents_total") || p.has("with_children_total")) {
            view.put("relation_status", new JSONObject().put("parents", new JSONArray()).put("children", new JSONArray())
                    .put("parents_total", 0).put("children_total", 0));
        }
        JSONObject answer = new JSONObject(view.toString()).put("err_no", 0).put("result", view);
        return new Reply(200, answer);
    }

    /** Joins uid to the group; a private group asks for its code. Read as {err_code, err_msg}. */
    private Reply groupJoin(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        int uid = p.optInt("uid");
        String error = group == null ? "圈子不存在" : !users.containsKey(uid) ? "用户不存在"
                : "PRIVATE".equals(group.info.optString("visibility")) && !group.members.containsKey(uid)
                && !group.code.equals(p.optString("visibility_code")) ? "暗号错误" : null;
        if (error != null) {
            return new Reply(200, new JSONObject().put("err_no", 1).put("err_code", 1).put("err_msg", error));
        }
        group.members.putIfAbsent(uid, System.currentTimeMillis());
        return new Reply(200, new JSONObject().put("err_no", 0).put("err_code", 0).put("err_msg", ""));
    }

    /** A post (lego) of R with meta T into each group of the list; the poster must be a member. */
    private Reply postLegos(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        JSONArray gids = p.optJSONArray("groups");
        if (!users.containsKey(uid) || gids == null || gids.length() == 0) {
            return ok(new JSONObject().put("err_code", 1).put("err_msg", "投稿失败"));
        }
        for (int i = 0; i < gids.length(); i++) {
            Group group = groups.get(gids.optString(i));
            if (group == null || !group.members.containsKey(uid)) {
                return ok(new JSONObject().put("err_code", 2).put("err_msg", "请先加入圈子"));
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < gids.length(); i++) {
            JSONObject lego = new JSONObject().put("lego_id", nextLegoId++).put("uid", uid).put("group", gids.getString(i))
                    .put("R", p.optString("R")).put("T", p.optString("T")).put("created_at", System.currentTimeMillis());
            legos.add(lego);
            list.put(session(lego));
        }
        return ok(new JSONObject().put("err_code", 0).put("list", list));
    }

    /**
     * A group's posts that pass the filter, newest first, older than start_created_at (0: from the
     * newest) and past the first offset of them. Posts nobody has picked or dissed yet are the
     * unaudited ones; pinned ones ("top") are the hot ones.
     */
    private Reply listLegos(JSONObject p, Predicate<JSONObject> filter) throws JSONException {
        Group group = groups.get(p.optString("group"));
        if (group == null) {
            return fail(1, "圈子不存在");
        }
        if ("PRIVATE".equals(group.info.optString("visibility")) && !group.members.containsKey(p.optInt("uid"))) {
            return fail(2, "请先加入圈子");
        }
        long start = p.optLong("start_created_at");
        int skip = p.optInt("offset");
        int limit = p.optInt("limit", 20);
        int total = 0;
        JSONArray sessions = new JSONArray();
        for (int i = legos.size() - 1; i >= 0; i--) {
            JSONObject lego = legos.get(i);
            if (lego.getString("group").equals(p.optString("group")) && filter.test(lego)) {
                total++;
                if ((start == 0 || lego.getLong("created_at") < start) && skip-- <= 0 && sessions.length() < limit) {
                    sessions.put(session(lego));
                }
            }
        }
        return ok(new JSONObject().put("sessions", sessions).put("total", total));
    }

    /** A user's scores as loadUserScore reads them, bare: what the points centre has awarded. */
    private Reply userPoints(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        JSONObject scores = user.optJSONObject("scores");
        return new Reply(200, new JSONObject(scores == null ? "{}" : scores.toString()).put("err_no", 0));
    }

    /** A post in the session shape ChatSessionLoader.parseTopic reads. */
    private JSONObject session(JSONObject lego) throws JSONException {
        int uid = lego.getInt("uid");
        JSONObject theme = new JSONObject().put("lego_id", lego.getLong("lego_id")).put("answer", lego.getString("R"))
                .put("from", "userbot_" + uid).put("created_at", lego.getLong("created_at")).put("likes", 0)
                .put("other", new JSONObject().put("group", lego.getString("group")).toString());
        return new JSONObject().put("lego_id", lego.getLong("lego_id")).put("theme", theme).put("comments", new JSONArray())
                .put("created_at", lego.getLong("created_at")).put("author", brief(uid))
                .put("theme_status", new JSONObject().put("likes", 0).put("liked", false).put("comments_total", 0));
    }

    // ---- files

    private String storeFile(String key, String type, byte[] bytes) {
        files.put(key, bytes);
        fileTypes.put(key, type == null ? "application/octet-stream" : type);
        return base + "/files/" + key;
    }

    /** QiniuUploader's upload: the bytes under key, answered with the URL they are served at. */
    private Reply upload(String key, byte[] body, String type) throws JSONException {
        if (key == null || !key.matches("[A-Za-z0-9._-]+")) {
            key = token();
        }
        return new Reply(200, new JSONObject().put("err_no", 0).put("url", storeFile(key, type, body)));
    }

    private static byte[] solidPng(int argb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
