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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

final class Api {
    /** The group the app opens on its home screen (FansGroupMenuView). */
    static final String HOME_GROUP = "f84058ae62e593bc2a7837f24bcfcaa8";
    /** The home group's host; new uids start above every uid the app treats specially. */
    static final int ADMIN_UID = 100000;
    static final int FIRST_UID = 200001;
    /** The admin places of a group. */
    static final int AUDITOR_PLACES = 5;

    /** Fields a user's own view leaves out; the public view also leaves out token and phone. */
    static final String[] SECRET_FIELDS = {"password", "device_info", "third_party"};

    /** Profile posts: path, the user field it sets, the request field it reads. */
    static final String[][] PROFILE_POSTS = {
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

    static final class Group {
        final JSONObject info = new JSONObject();
        final Map<Integer, Long> members = new LinkedHashMap<>();
        /** Members who special-follow the group, and since when (seconds). */
        final Map<Integer, Long> topped = new HashMap<>();
        /** Members who get the group's new posts pushed. */
        final List<Integer> subscribers = new ArrayList<>();
        /** Active members (积极分子) and since when; members the host has shut in (小黑屋). */
        final Map<Integer, Long> active = new LinkedHashMap<>();
        final List<Integer> blockedMembers = new ArrayList<>();
        /** The ids of its child groups, in the order taken. */
        final List<String> children = new ArrayList<>();
        /** Its admins (auditors) in the order they came; the first is the group's super admin. */
        final List<Integer> auditors = new ArrayList<>();
        /** Exclusive titles the host gave members: {name, level, type, created_at} by uid. */
        final Map<Integer, JSONObject> titles = new LinkedHashMap<>();
        /** The groups whose posts it takes in (its content sources), and since when (seconds). */
        final Map<String, Long> sources = new LinkedHashMap<>();
        String code = "";
    }

    /** An area's endpoints in a file of its own: a reply for its paths, null for the others. */
    interface Endpoints {
        Reply handle(String path, JSONObject p) throws Exception;
    }

    final String base;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, JSONObject> users = new HashMap<>();
    /** Beans, sign-ins, tasks, the lottery and top-ups (a user's own group is one the user hosts). */
    final Points points = new Points(this, (uid, field) -> {
        for (Group group : this.groups.values()) {
            if (group.info.optInt("host_uid") == uid && !group.info.optString(field).isEmpty()) {
                return true;
            }
        }
        return false;
    });
    final Map<String, Integer> devices = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** The socket rooms' messages, oldest first (StandInServer keeps them here, under this lock). */
    final Map<String, List<JSONObject>> roomMessages = new HashMap<>();
    /** Whom each user has blocked in private chats. */
    final Map<Integer, List<Integer>> blocked = new HashMap<>();
    final List<JSONObject> legos = new ArrayList<>();
    /** The newest picked post each user was given by the checked feed's refresh. */
    final Map<Integer, Long> checkedSeen = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final List<JSONObject> stats = new ArrayList<>();
    /** Requests per path: the access log. */
    final Map<String, Integer> requests = new HashMap<>();
    /** Published app versions by channel, in the order published. */
    final Map<String, List<JSONObject>> versions = new HashMap<>();
    int nextUid = FIRST_UID;
    long nextLegoId = 1;
    /** The places the map search finds (name, address), as the map's data holds them. */
    final List<JSONObject> places = new ArrayList<>();

    /** The areas' endpoints, asked in turn after the ones above handle. */
    final List<Endpoints> areas = new ArrayList<>();
    /** The group notifications the endpoints below cause, for their recipients. */
    final Notifications notifications = new Notifications(this);
    /** The discussion (expert) rooms; their messages are kept in roomMessages. */
    final ExpertRooms expertRooms = new ExpertRooms(this);
    /** The recommendations and the posts' rooms; what users write in a post's room is a comment of the post. */
    final Rooms rooms = new Rooms(this);

    /** base: this server's own URL, which file URLs and the socket address are given under. */
    Api(String base) {
        this.base = base;
        areas.add(new GroupPosts(this));
        areas.add(new Groups(this));
        areas.add(notifications);
        areas.add(expertRooms);
        areas.add(new Chat(this));
        areas.add(rooms);
        areas.add(new GroupAdmins(this));
        areas.add(new Topics(this));
        areas.add(new OfficialAccounts());
        areas.add(new ProfileChoices());
        areas.add(new Friends(this));
        try {
            JSONObject admin = new JSONObject().put("uid", ADMIN_UID).put("name", "聊点").put("avatar", "")
                    .put("token", token()).put("created_at", System.currentTimeMillis());
            users.put(ADMIN_UID, admin);
            teamGroup(HOME_GROUP, "聊点", storeFile("home_group_avatar.png", "image/png", solidPng(0xFF3A7BD5)));
            areas.add(new BotRooms(this));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A public group of the team's, hosted by the admin, under the id the app names it by. */
    void teamGroup(String gid, String name, String avatar) throws JSONException {
        Group group = new Group();
        group.info.put("group", gid).put("name", name).put("desc", "").put("avatar", avatar)
                .put("background", "").put("visibility", "PUBLIC").put("host_uid", ADMIN_UID)
                .put("created_at", System.currentTimeMillis());
        group.members.put(ADMIN_UID, System.currentTimeMillis());
        groups.put(gid, group);
    }

    /** The verification code last sent to phone (the text message a real server would send). */
    synchronized String sentCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    synchronized Reply handle(String method, String path, Map<String, String> query, byte[] body, String type) {
        requests.merge(path, 1, Integer::sum);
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
            Reply points = this.points.handle(path, p);
            if (points != null) {
                return points;
            }
            for (Endpoints area : areas) {
                Reply reply = area.handle(path, p);
                if (reply != null) {
                    return reply;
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
                case "/versions/get/by/channel": return newestVersion(p);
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
                case "/group/lego/list":
                    return listLegos(p, lego -> p.optInt("source") != 2 || isHost(groups.get(lego.optString("group")), lego.optInt("uid")));
                case "/group/lego/unaudited/list": return listLegos(p, lego -> !lego.has("audit"));
                case "/group/lego/hot/list": return listLegos(p, lego -> lego.optLong("topped_at") > 0);
                case "/group/lego/selected/list": return listLegos(p, lego -> lego.optLong("selected_at") > 0);
                case "/group/post": return createGroup(p);
                case "/group/put": return updateGroup(p);
                case "/group/desc/put":
                case "/group/avatar/put":
                case "/group/background/put":
                case "/group/style/put": return groupField(p, path.split("/")[2]);
                case "/group/leave": return groupLeave(p);
                case "/group/user/top": return groupTop(p, true);
                case "/group/user/untop": return groupTop(p, false);
                case "/group/member/status": return memberStatus(p);
                case "/group/members/list":
                case "/group/members/search": return groupMembers(p);
                case "/group/subscribe/put": return subscribe(p);
                case "/group/user/list": return userGroups(p);
                case "/group/search": return searchGroups(p);
                case "/group/qrcode/get": return qrCode(p);
                case "/group/top_post/get": return topPosts(p);
                case "/group/lego/top":
                case "/group/lego/untop":
                case "/group/lego/select":
                case "/group/lego/unselect":
                case "/group/lego/del":
                case "/group/lego/audit": return legoAction(p, path.substring("/group/lego/".length()));
                case "/arena/room/lego/comment/post": return postComment(p);
                case "/arena/room/lego/comment/del": return deleteComment(p);
                case "/converse/user/session/by/lego_id": return sessionByLego(p);
                case "/converse/user/session/actions/by/lego_id": return legoActions(p);
                case "/group/recommend/unlike/group/post": return unlike(p, "unliked_groups", "group");
                case "/group/recommend/unlike/author/post": return unlike(p, "unliked_authors", "author_uid");
                case "/group/lego/report":
                case "/stats/user/group/share/post":
                case "/stats/user/session/share/post":
                    stats.add(p.put("path", path));
                    return ok(new JSONObject());
                case "/points_center/user/points/get": return userPoints(p);
                case "/arena/room/history/list/by/created_at":
                case "/arena/room/private/message":
                case "/arena/room/expert/message/list/by/created_at": return roomHistory(p);
                case "/arena/room/private/list/by/user": return privateRooms(p);
                case "/arena/room/private/by/room": return privateRoom(p.optString("room"));
                case "/arena/room/private/user/block": return block(p, true);
                case "/arena/room/private/user/unblock": return block(p, false);
                case "/group/task/daily/recommend/group": return recommendGroups(p);
                case "/converse/group/ugc/session/checked/list": return checkedLegos(p);
                case "/group/lego/list/by/author":
                    return listUserLegos(p, lego -> lego.optInt("uid") == p.optInt("author_uid"));
                case "/like_center/user/like/post": return mark(p, "likers", true);
                case "/like_center/user/like/del": return mark(p, "likers", false);
                case "/like_center/user/favorite/post": return mark(p, "favoriters", true);
                case "/like_center/user/favorite/del": return mark(p, "favoriters", false);
                case "/like_center/user/like/list": return listUserLegos(p, lego -> has(lego.optJSONArray("likers"), p.optInt("uid")));
                case "/like_center/user/favorite/list":
                    return listUserLegos(p, lego -> has(lego.optJSONArray("favoriters"), p.optInt("uid")));
                case "/arena/room/lego/comment/list/by/user": return listUserLegos(p, lego -> commented(lego, p.optInt("uid")));
                default: return notFound();
            }
        } catch (Exception e) {
            return new Reply(500, new JSONObject(Map.of("err_no", 500, "err_msg", String.valueOf(e))));
        }
    }

    // ---- replies and requests

    static Reply ok(Object result) throws JSONException {
        return new Reply(200, new JSONObject().put("err_no", 0).put("result", result));
    }

    static Reply fail(int code, String message) throws JSONException {
        return new Reply(200, new JSONObject().put("err_no", code).put("err_msg", message));
    }

    static Reply notFound() {
        return new Reply(404, new JSONObject(Map.of("err_no", 404, "err_msg", "no such endpoint")));
    }

    /**
     * The request's fields: the JSON body, its "data" decoded when it carries the protocol's
     * {data: aes(json), sign} shell, and the query parameters over them.
     */
    static JSONObject params(Map<String, String> query, byte[] body) throws JSONException {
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
    static final String RSA_PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAJBc73htWUd9DZfslE4F4MIdBYR++h4uD09u5efKy/rSa674Xi8O1IFA4bJfHqcxVCMz9gbey2lEjyqjSaX9kNALuQW/TgHAUka9plj6T0+IVHy45P+Ih9wOEW/2LH2TLzwhcozzsy6mm1H94uFx91hAUhfXsYGrkLQzrmGV+o7JAgMBAAECgYAUSObCQHU00RrNn+nH29YU2ICbuT7aakTu96l47DtEw3frlk0fpiEQh2YfSvPS8OC+cJDvrrMc18wZJOgWmZ5VEk7EwJxn2GY4wNwZ+1ISrT6b/IWnWL3rPtidYQoP5Mpcut/Rsnf0yavmCZeeYtcKwfR/+SMZu2qmIi5c5kHZTQJBAOr0i32ZR08wtRXMlZ7y1jD9oOaM5pUE2Iaf4myJvufpTgGvYuxihjyeeXa59W5JEj5AT7xNLMGXeTSRVeqCXZ0CQQCdSyMrsPLhcJlf795E5AEZT3GTH7PcVyAdF8ujRMUb1zl2JDX0HXqBnLkEb0M5F8NydpXOgovt0fZJmIP2ZYQdAkEA2j+wt0nDeKcI/yfcMBropfdjF+X4ZqJqs5sfC61kXS5V3LDbVjMq+HJI5+VTO0+7F4JLzuFtWqLm3tLGGSFh7QJAWthZoNNbA99/hcxJCGrTQ6YBh6KIw9rCHmtu3oZKfVDpzBUP4ETiS1eT+D62iZPy+voIfbQiUyGv6EOg+78X9QJAIJ3qGQZTCslIc9IB0VK71oiPLfNrizQIPOm5NtanFlzU1ZQlDv+pMQASQLXrERaf8PZRK2ulMkhWLeQUDAFPoQ==";

    /** A sign must open with the private key: made with the app's public key, and whole. */
    static void checkSign(String sign) {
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
    static String aesDecode(String data) {
        try {
            byte[] key = WaCrypto.AES_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("data does not decode", e);
        }
    }

    String token() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            builder.append(String.format("%02x", random.nextInt(256)));
        }
        return builder.toString();
    }

    // ---- users

    JSONObject newUser() throws JSONException {
        JSONObject user = new JSONObject().put("uid", nextUid++).put("name", "").put("avatar", "")
                .put("token", token()).put("created_at", System.currentTimeMillis());
        users.put(user.getInt("uid"), user);
        return user;
    }

    JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (!phone.isEmpty() && phone.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as the user sees itself (with token and phone), or as others see it. */
    static JSONObject view(JSONObject user, boolean own) throws JSONException {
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

    JSONObject brief(int uid) throws JSONException {
        JSONObject user = users.get(uid);
        return new JSONObject().put("uid", uid).put("name", user == null ? "" : user.optString("name"))
                .put("avatar", user == null ? "" : user.optString("avatar"));
    }

    /** The account of a device (by IMEI, else MAC), created on its first call; result = uid. */
    Reply userInit(JSONObject p) throws JSONException {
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

    Reply userSync(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        user.put("channel", p.optString("channel")).put("version", p.optString("version"));
        return ok(view(user, true));
    }

    Reply userGet(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        return user == null ? fail(1, "用户不存在") : ok(view(user, false));
    }

    Reply deviceInfo(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        user.put("device_info", p.opt("device_info"));
        return ok(new JSONObject());
    }

    /** Sends a code for action (login, register, reset, bind) to the phone; logged here. */
    Reply sendCode(JSONObject p) throws JSONException {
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
    boolean useCode(String phone, String code, String action) {
        String[] sent = codes.get(phone);
        if (sent == null || !sent[0].equals(code) || !sent[1].equals(action)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    Reply loginWithCode(JSONObject p) throws JSONException {
        JSONObject user = userByPhone(p.optString("phone"));
        if (user == null) {
            return fail(3, "该手机号未注册");
        }
        if (!useCode(p.optString("phone"), p.optString("vcode"), "login")) {
            return fail(4, "验证码错误");
        }
        return ok(view(user, true));
    }

    Reply loginWithPassword(JSONObject p) throws JSONException {
        JSONObject user = userByPhone(p.optString("phone"));
        if (user == null || !user.optString("password").equals(p.optString("password"))) {
            return fail(5, "手机号或密码错误");
        }
        return ok(view(user, true));
    }

    /** Gives the anonymous account (uid) a phone and password, or a new account if it has one. */
    Reply register(JSONObject p) throws JSONException {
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

    Reply resetPassword(JSONObject p, JSONObject user) throws JSONException {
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
    Reply thirdPartyLogin(JSONObject p) throws JSONException {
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

    Reply bindPhone(JSONObject p) throws JSONException {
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

    int postCount(String gid) {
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
    Reply groupGet(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        if (group == null) {
            return fail(1, "圈子不存在");
        }
        JSONObject view = groupView(group, p.optInt("uid"),
                p.has("with_children") || p.has("with_parents_total") || p.has("with_children_total"));
        JSONObject answer = new JSONObject(view.toString()).put("err_no", 0).put("result", view);
        return new Reply(200, answer);
    }

    /** The group in the shape FansGroupManager.fillGroup reads, as uid sees it. */
    JSONObject groupView(Group group, int uid, boolean relations) throws JSONException {
        JSONObject view = new JSONObject(group.info.toString());
        int host = (Integer) view.remove("host_uid");
        view.put("host", host == 0 ? JSONObject.NULL : brief(host)).put("founder", host == 0 ? JSONObject.NULL : brief(host));
        JSONArray members = new JSONArray();
        for (int member : group.members.keySet()) {
            members.put(brief(member));
        }
        int posts = postCount(group.info.getString("group"));
        Long topped = group.topped.get(uid);
        JSONArray auditors = new JSONArray();
        for (int auditor : group.auditors) {
            auditors.put(brief(auditor));
        }
        view.put("members", members).put("total", group.members.size()).put("size", posts).put("count", posts)
                .put("room_expert_count", expertRooms.count(group.info.getString("group")))
                .put("joined", group.members.containsKey(uid)).put("auditors", auditors)
                .put("remain_auditor_count", Math.max(0, AUDITOR_PLACES - group.auditors.size()))
                .put("observe_status", new JSONObject().put("can_observed", view.optBoolean("can_observed"))
                        .put("observed_group_total", group.sources.size()))
                .put("topped_at", topped == null ? 0 : topped).put("subscribe", group.subscribers.contains(uid) ? 1 : 0);
        JSONArray active = new JSONArray();
        for (int member : group.active.keySet()) {
            active.put(brief(member));
        }
        view.put("active_members", active);
        if (relations) {
            JSONArray parents = new JSONArray();
            JSONArray children = new JSONArray();
            for (Group other : groups.values()) {
                if (other.children.contains(group.info.getString("group"))) {
                    parents.put(groupView(other, uid, false));
                }
                if (group.children.contains(other.info.getString("group"))) {
                    children.put(groupView(other, uid, false));
                }
            }
            view.put("relation_status", new JSONObject().put("parents", parents).put("children", children)
                    .put("parents_total", parents.length()).put("children_total", children.length())
                    .put("can_contribute_parent", view.optBoolean("can_contribute_parent")));
        }
        return view;
    }

    /** Joins uid to the group; a private group asks for its code. Read as {err_code, err_msg}. */
    Reply groupJoin(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        int uid = p.optInt("uid");
        String error = group == null ? "圈子不存在" : !users.containsKey(uid) ? "用户不存在"
                : "PRIVATE".equals(group.info.optString("visibility")) && !group.members.containsKey(uid)
                && !group.code.equals(p.optString("visibility_code")) ? "暗号错误" : null;
        if (error != null) {
            return new Reply(200, new JSONObject().put("err_no", 1).put("err_code", 1).put("err_msg", error));
        }
        boolean joined = group.members.putIfAbsent(uid, System.currentTimeMillis()) == null;
        JSONObject beans = joined ? points.joined(uid, p.optString("group")) : null;
        return new Reply(200, new JSONObject().put("err_no", 0).put("err_code", 0).put("err_msg", "").putOpt("beans", beans));
    }

    /**
     * A post (lego) of R with meta T into each group of the list; the poster must be a member. A
     * post from the team's tools may carry a banner {jump_type, jump_key, url} that the stream shows.
     */
    Reply postLegos(JSONObject p) throws JSONException {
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
                    .put("R", p.optString("R")).put("T", p.optString("T")).put("created_at", System.currentTimeMillis())
                    .put("banner", p.optJSONObject("banner"));
            legos.add(lego);
            list.put(session(lego, uid));
            Group group = groups.get(gids.getString(i));
            JSONObject about = notifications.about(lego).put("source_user", brief(uid));
            notifications.record(group.info.optInt("host_uid"), uid, "group_lego_post", about);
            for (int subscriber : group.subscribers) {
                notifications.record(subscriber, uid, "group_subscribe_notify", about);
            }
        }
        return ok(new JSONObject().put("err_code", 0).put("list", list));
    }

    /**
     * A group's posts that pass the filter, newest first (source 0: last commented on first),
     * older than start_created_at (0: from the newest) and past the first offset of them. Posts
     * nobody has picked or dissed yet are the unaudited ones; pinned ones ("top") are the hot ones.
     */
    Reply listLegos(JSONObject p, Predicate<JSONObject> filter) throws JSONException {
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
        List<JSONObject> found = new ArrayList<>();
        for (int i = legos.size() - 1; i >= 0; i--) {
            JSONObject lego = legos.get(i);
            if (lego.getString("group").equals(p.optString("group")) && filter.test(lego)) {
                found.add(lego);
            }
        }
        if ("0".equals(p.optString("source"))) {
            // The group's default order (全部): the post last commented on, or written, first.
            found.sort((a, b) -> Long.compare(lastActive(b), lastActive(a)));
        }
        JSONArray sessions = new JSONArray();
        for (JSONObject lego : found) {
            if ((start == 0 || lego.getLong("created_at") < start) && skip-- <= 0 && sessions.length() < limit) {
                sessions.put(session(lego, p.optInt("uid")));
            }
        }
        return ok(new JSONObject().put("sessions", sessions).put("total", found.size()));
    }

    /** When the post was written or last commented on. */
    static long lastActive(JSONObject lego) {
        JSONArray comments = lego.optJSONArray("comments");
        return comments == null || comments.length() == 0 ? lego.optLong("created_at")
                : comments.optJSONObject(comments.length() - 1).optLong("created_at");
    }

    /**
     * Posts of any group that pass the filter, newest first, past the first offset of them: a
     * user's own posts, likes, favourites and comments (the "mine" lists).
     */
    Reply listUserLegos(JSONObject p, Predicate<JSONObject> filter) throws JSONException {
        if (!users.containsKey(p.optInt("uid"))) {
            return fail(1, "用户不存在");
        }
        int skip = p.optInt("offset");
        int limit = p.optInt("limit", 20);
        int total = 0;
        JSONArray sessions = new JSONArray();
        for (int i = legos.size() - 1; i >= 0; i--) {
            JSONObject lego = legos.get(i);
            if (filter.test(lego)) {
                total++;
                if (skip-- <= 0 && sessions.length() < limit) {
                    sessions.put(session(lego, p.optInt("uid")));
                }
            }
        }
        return ok(new JSONObject().put("sessions", sessions).put("total", total));
    }

    static boolean has(JSONArray uids, int uid) {
        for (int i = 0; uids != null && i < uids.length(); i++) {
            if (uids.optInt(i) == uid) {
                return true;
            }
        }
        return false;
    }

    /** Whether uid wrote one of the post's comments (kept in its "comments", each with its uid). */
    static boolean commented(JSONObject lego, int uid) {
        JSONArray comments = lego.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject comment = comments.optJSONObject(i);
            if (comment != null && comment.optInt("uid") == uid) {
                return true;
            }
        }
        return false;
    }

    JSONObject lego(long id) {
        for (JSONObject lego : legos) {
            if (lego.optLong("lego_id") == id) {
                return lego;
            }
        }
        return null;
    }

    /** Adds uid to (or takes it from) the post's list of likers or favouriters. */
    Reply mark(JSONObject p, String list, boolean on) throws JSONException {
        int uid = p.optInt("uid");
        JSONObject lego = lego(p.optLong("lego_id"));
        if (!users.containsKey(uid) || lego == null) {
            return fail(1, lego == null ? "内容不存在" : "用户不存在");
        }
        JSONArray uids = lego.optJSONArray(list);
        JSONArray kept = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            if (uids.getInt(i) != uid) {
                kept.put(uids.getInt(i));
            }
        }
        if (on) {
            kept.put(uid);
            if (list.equals("likers") && !has(uids, uid)) {
                notifications.record(lego.getInt("uid"), uid, "group_lego_like", notifications.about(lego).put("liker", brief(uid)));
            }
        }
        // Liking a post of the checked square earns beans, once per user and post.
        JSONObject beans = null;
        if (on && list.equals("likers") && "PICK".equals(lego.optString("audit")) && !has(lego.optJSONArray("bean_likers"), uid)) {
            lego.put("bean_likers", uids(lego, "bean_likers").put(uid));
            beans = points.addBeans(uid, 2);
        }
        lego.put(list, kept);
        return ok(new JSONObject().put("likes", kept.length()).putOpt("beans", beans));
    }

    // ---- private rooms

    /** The two members of a private room ("private_" and both uids, the smaller first), or null. */
    static int[] privateMembers(String room) {
        String[] parts = room.split("_");
        if (parts.length != 3 || !parts[0].equals("private") || !parts[1].matches("\\d+") || !parts[2].matches("\\d+")) {
            return null;
        }
        return new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /** Whether a private message of from reaches to: not when to has blocked from. */
    boolean reaches(int from, int to) {
        return !blocked.getOrDefault(to, new ArrayList<>()).contains(from);
    }

    /** A page of a room's messages older than start_created_at (0: the newest); only members read a private room. */
    Reply roomHistory(JSONObject p) throws JSONException {
        String room = p.optString("room");
        int[] members = privateMembers(room);
        int uid = p.optInt("uid");
        if (members != null && members[0] != uid && members[1] != uid) {
            return fail(2, "不是房间成员");
        }
        long before = p.optLong("start_created_at");
        List<JSONObject> messages = roomMessages.getOrDefault(room, new ArrayList<>());
        List<JSONObject> page = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < p.optInt("limit", 20); i--) {
            if (before <= 0 || messages.get(i).optLong("created_at") < before) {
                page.add(0, messages.get(i));
            }
        }
        return ok(new JSONObject().put("history_list", new JSONArray(page)).put("total", messages.size()));
    }

    /** A private room with its members; seen by viewer (0: anyone), with the other member as other. */
    JSONObject privateRoomView(String room, int viewer) throws JSONException {
        int[] members = privateMembers(room);
        List<JSONObject> messages = roomMessages.getOrDefault(room, new ArrayList<>());
        JSONObject view = new JSONObject().put("room", room).put("host", members[0])
                .put("members", new JSONArray().put(members[0]).put(members[1])).put("desc", "")
                .put("created_at", messages.isEmpty() ? 0 : messages.get(0).optLong("created_at"));
        if (viewer != 0) {
            view.put("other", brief(members[0] == viewer ? members[1] : members[0]));
        }
        return view;
    }

    Reply privateRoom(String room) throws JSONException {
        return privateMembers(room) == null ? fail(1, "房间不存在") : ok(privateRoomView(room, 0));
    }

    /** The user's private rooms that hold messages. */
    Reply privateRooms(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> room : roomMessages.entrySet()) {
            int[] members = privateMembers(room.getKey());
            if (members != null && (members[0] == uid || members[1] == uid) && !room.getValue().isEmpty()) {
                list.put(privateRoomView(room.getKey(), uid));
            }
        }
        return ok(list);
    }

    /** Blocks (or unblocks) targetId for the user's private chats. */
    Reply block(JSONObject p, boolean on) throws JSONException {
        int uid = p.optInt("uid");
        int target = p.optInt("targetId");
        if (!users.containsKey(uid) || !users.containsKey(target)) {
            return fail(1, "用户不存在");
        }
        List<Integer> list = blocked.computeIfAbsent(uid, u -> new ArrayList<>());
        list.remove(Integer.valueOf(target));
        if (on) {
            list.add(target);
        }
        return ok(new JSONObject());
    }

    static JSONArray uids(JSONObject lego, String list) {
        return lego.optJSONArray(list) == null ? new JSONArray() : lego.optJSONArray(list);
    }

    /** Today's groups to join for beans: public groups the user is not in yet, biggest first. */
    Reply recommendGroups(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        if (!users.containsKey(uid)) {
            return fail(1, "用户不存在");
        }
        List<Group> open = new ArrayList<>();
        for (Group group : groups.values()) {
            if (!group.members.containsKey(uid) && !"PRIVATE".equals(group.info.optString("visibility"))) {
                open.add(group);
            }
        }
        open.sort((a, b) -> b.members.size() - a.members.size());
        JSONArray list = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (Group group : open.subList(0, Math.min(open.size(), p.optInt("limit", 20)))) {
            list.put(groupView(group, uid, false));
            ids.add(group.info.getString("group"));
        }
        points.recommended(uid, ids);
        return ok(new JSONObject().put("list", list));
    }

    /**
     * The checked square: posts picked in public groups, newest first; orient up gives those from
     * start_lego_id on, down those older than it.
     */
    Reply checkedLegos(JSONObject p) throws JSONException {
        long start = p.optLong("start_lego_id");
        boolean up = !"down".equals(p.optString("orient"));
        // Upwards the user gets what was picked since the newest post the user was given so.
        long seen = up ? checkedSeen.getOrDefault(p.optInt("uid"), 0L) : 0;
        JSONArray sessions = new JSONArray();
        for (int i = legos.size() - 1; i >= 0 && sessions.length() < p.optInt("limit", 10); i--) {
            JSONObject lego = legos.get(i);
            Group group = groups.get(lego.getString("group"));
            long id = lego.getLong("lego_id");
            if ("PICK".equals(lego.optString("audit")) && group != null && !"PRIVATE".equals(group.info.optString("visibility"))
                    && (up ? id >= start && id > seen : id < start)) {
                sessions.put(session(lego, p.optInt("uid")));
                if (up && sessions.length() == 1) {
                    checkedSeen.put(p.optInt("uid"), id);
                }
            }
        }
        return ok(new JSONObject().put("sessions", sessions));
    }

    /** The stats reports received on path, oldest first. */
    synchronized List<JSONObject> stats(String path) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject stat : stats) {
            if (path.equals(stat.optString("path"))) {
                found.add(stat);
            }
        }
        return found;
    }

    /** Publishes an app version for a channel (a test's own call; the app has no route to it). */
    synchronized void publishVersion(String channel, int versionCode, String des, String downloadUrl) {
        try {
            versions.computeIfAbsent(channel, c -> new ArrayList<>()).add(new JSONObject().put("version_code", versionCode)
                    .put("des", des).put("download_url", downloadUrl));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest version of the channel above the caller's version_code; null when there is none. */
    Reply newestVersion(JSONObject p) throws JSONException {
        JSONObject newest = null;
        for (JSONObject version : versions.getOrDefault(p.optString("channel"), new ArrayList<>())) {
            if (version.getInt("version_code") > p.optInt("version_code")
                    && (newest == null || version.getInt("version_code") > newest.getInt("version_code"))) {
                newest = version;
            }
        }
        return ok(newest == null ? JSONObject.NULL : newest);
    }

    /** A user's scores as loadUserScore reads them, bare: what the points centre has awarded. */
    Reply userPoints(JSONObject p) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        JSONObject scores = user.optJSONObject("scores");
        return new Reply(200, new JSONObject(scores == null ? "{}" : scores.toString()).put("err_no", 0));
    }

    /** A post in the session shape ChatSessionLoader.parseTopic reads, as viewer sees it. */
    JSONObject session(JSONObject lego, int viewer) throws JSONException {
        int uid = lego.getInt("uid");
        JSONArray likes = lego.optJSONArray("likers") == null ? new JSONArray() : lego.getJSONArray("likers");
        JSONArray favorites = lego.optJSONArray("favoriters") == null ? new JSONArray() : lego.getJSONArray("favoriters");
        JSONArray stored = lego.optJSONArray("comments") == null ? new JSONArray() : lego.getJSONArray("comments");
        JSONArray comments = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject comment = stored.getJSONObject(i);
            JSONObject view = new JSONObject().put("msg_id", comment.getLong("msg_id")).put("comment_id", comment.getLong("msg_id"))
                    .put("answer", comment.getString("text")).put("from", "userbot_" + comment.getInt("uid"))
                    .put("author", brief(comment.getInt("uid"))).put("likes", 0).put("liked", false);
            for (int j = 0; j < i; j++) {
                if (stored.getJSONObject(j).getLong("msg_id") == comment.optLong("refer_msg_id")) {
                    view.put("refer_author", brief(stored.getJSONObject(j).getInt("uid")));
                }
            }
            comments.put(view);
        }
        JSONObject theme = new JSONObject().put("lego_id", lego.getLong("lego_id")).put("answer", lego.getString("R"))
                .put("from", "userbot_" + uid).put("created_at", lego.getLong("created_at")).put("likes", likes.length())
                .put("other", new JSONObject().put("group", lego.getString("group")).toString());
        Group group = groups.get(lego.getString("group"));
        JSONObject status = new JSONObject().put("topped_at", lego.optLong("topped_at")).put("selected_at", lego.optLong("selected_at"))
                .put("unaudit", !lego.has("audit")).put("published_at", lego.getLong("created_at") / 1000);
        return new JSONObject().put("lego_id", lego.getLong("lego_id")).put("theme", theme).put("comments", comments)
                .put("created_at", lego.getLong("created_at")).put("author", brief(uid))
                .put("from_group", group == null ? JSONObject.NULL : groupView(group, viewer, false)).put("group_status", status)
                .put("sources", new JSONArray()).put("danmus", new JSONArray())
                .put("jump_groups", GroupPosts.jumpGroups(this, lego, viewer)).put("banner", lego.opt("banner"))
                .put("theme_status", new JSONObject().put("likes", likes.length()).put("liked", has(likes, viewer))
                        .put("favorites", favorites.length()).put("favorited", has(favorites, viewer))
                        .put("comments_total", comments.length()).put("pop_score", likes.length() + comments.length()));
    }

    // ---- group pages: groups made and edited, memberships, pinned and picked posts, likes, comments

    static long now() {
        return System.currentTimeMillis();
    }

    /** The host runs the group: pins, picks, audits and edits it. */
    static boolean isHost(Group group, int uid) {
        return group != null && group.info.optInt("host_uid") == uid;
    }

    /** The host or the group's super admin (its first auditor), who run its tools. */
    static boolean manages(Group group, int uid) {
        return isHost(group, uid) || group != null && !group.auditors.isEmpty() && group.auditors.get(0) == uid;
    }

    Group groupNamed(String name) {
        for (Group group : groups.values()) {
            if (group.info.optString("name").equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** A new group of the founder, who is its host and first member; read bare, error.err_msg and group. */
    Reply createGroup(JSONObject p) throws JSONException {
        int uid = p.optInt("founder_uid");
        JSONObject user = users.get(uid);
        String name = p.optString("name").trim();
        boolean open = !"PRIVATE".equals(p.optString("visibility"));
        String error = user == null ? "用户不存在" : !user.has("phone") && !user.has("third_party") ? "请先登录"
                : name.isEmpty() ? "圈子名称不能为空" : groupNamed(name) != null ? "圈子名称已被使用"
                : !open && p.optString("visibility_code").trim().isEmpty() ? "请设置暗号" : null;
        JSONObject reply = new JSONObject().put("err_no", 0).put("error", new JSONObject().put("err_msg", error == null ? "" : error));
        if (error != null) {
            return new Reply(200, reply);
        }
        Group group = new Group();
        String gid = token();
        group.info.put("group", gid).put("name", name).put("desc", p.optString("desc")).put("avatar", p.optString("avatar"))
                .put("background", p.optString("background")).put("visibility", open ? "PUBLIC" : "PRIVATE")
                .put("host_uid", uid).put("created_at", now());
        group.code = open ? "" : p.optString("visibility_code").trim();
        group.members.put(uid, now());
        groups.put(gid, group);
        return new Reply(200, reply.put("group", groupView(group, uid, false)));
    }

    /** The host changes the group's profile; read bare as {err_code, err_msg}. */
    Reply updateGroup(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        String name = p.optString("name").trim();
        Group named = groupNamed(name);
        boolean open = !"PRIVATE".equals(p.optString("visibility"));
        String error = group == null ? "圈子不存在" : !manages(group, p.optInt("uid")) ? "只有圈主可以修改圈子资料"
                : name.isEmpty() ? "圈子名称不能为空" : named != null && named != group ? "圈子名称已被使用"
                : !open && p.optString("visibility_code").trim().isEmpty() && group.code.isEmpty() ? "请设置暗号" : null;
        if (error != null) {
            return new Reply(200, new JSONObject().put("err_no", 0).put("err_code", 1).put("err_msg", error));
        }
        group.info.put("name", name).put("desc", p.optString("desc")).put("avatar", p.optString("avatar"))
                .put("background", p.optString("background")).put("visibility", open ? "PUBLIC" : "PRIVATE");
        if (!open && !p.optString("visibility_code").trim().isEmpty()) {
            group.code = p.optString("visibility_code").trim();
        }
        return new Reply(200, new JSONObject().put("err_no", 0).put("err_code", 0).put("err_msg", ""));
    }

    /** desc/avatar/background/style put: one field of the group (the field is the path's middle). */
    Reply groupField(JSONObject p, String field) throws JSONException {
        Group group = groups.get(p.optString("group"));
        if (group == null) {
            return fail(1, "圈子不存在");
        }
        if (p.has("uid") && !isHost(group, p.optInt("uid"))) {
            return ok(new JSONObject().put("err_code", 2).put("err_msg", "没有权限"));
        }
        group.info.put(field, p.optString(field));
        return ok(new JSONObject().put("err_code", 0));
    }

    Reply groupLeave(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        int uid = p.optInt("uid");
        if (group == null || !group.members.containsKey(uid)) {
            return fail(1, "还没有加入该圈子");
        }
        if (isHost(group, uid)) {
            return fail(2, "圈主不能退出圈子");
        }
        group.members.remove(uid);
        group.topped.remove(uid);
        group.subscribers.remove((Integer) uid);
        group.auditors.remove((Integer) uid);
        return ok(new JSONObject());
    }

    /** A member turns the push of the group's new posts on (subscribe=1) or off. */
    Reply subscribe(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        Integer uid = p.optInt("uid");
        if (group == null || !group.members.containsKey(uid)) {
            return fail(1, "请先加入圈子");
        }
        group.subscribers.remove(uid);
        if (p.optInt("subscribe") == 1) {
            group.subscribers.add(uid);
        }
        return ok(new JSONObject());
    }

    /** Special follow (top) or its end; a member follows at most 10 groups so. */
    Reply groupTop(JSONObject p, boolean top) throws JSONException {
        Group group = groups.get(p.optString("group"));
        int uid = p.optInt("uid");
        if (group == null || !group.members.containsKey(uid)) {
            return fail(1, "请先加入圈子");
        }
        int count = 0;
        for (Group other : groups.values()) {
            count += other.topped.containsKey(uid) ? 1 : 0;
        }
        if (top && !group.topped.containsKey(uid) && count >= 10) {
            return fail(2, "最多特别关注10个圈子");
        }
        if (top) {
            group.topped.putIfAbsent(uid, now() / 1000);
        } else {
            group.topped.remove(uid);
        }
        return ok(new JSONObject());
    }

    /**
     * When uid joined the group (0: not a member), since when the host has made uid an active
     * member (0: not one) and whether uid is shut in; bare and as result.
     */
    Reply memberStatus(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        Long joined = group == null ? null : group.members.get(p.optInt("uid"));
        long at = joined == null ? 0 : joined;
        Long active = group == null ? null : group.active.get(p.optInt("uid"));
        return new Reply(200, new JSONObject().put("err_no", 0).put("created_at", at)
                .put("result", new JSONObject().put("created_at", at).put("activated_at", active == null ? 0 : active)
                        .put("blocked", group != null && group.blockedMembers.contains(p.optInt("uid")))));
    }

    /**
     * A page of the group's members with when they joined: newest first, those who joined before
     * start_created_at, past offset or page number page, whose name holds keywords; bare {err_no, list}.
     */
    Reply groupMembers(JSONObject p) throws JSONException {
        Group group = groups.get(p.optString("group"));
        if (group == null) {
            return fail(1, "圈子不存在");
        }
        List<Map.Entry<Integer, Long>> members = new ArrayList<>(group.members.entrySet());
        members.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        long before = p.optLong("start_created_at", Long.MAX_VALUE);
        int limit = p.optInt("limit", 20);
        int skip = p.optInt("page") * limit + p.optInt("offset");
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Long> member : members) {
            if (member.getValue() < before && brief(member.getKey()).getString("name").contains(p.optString("keywords"))
                    && skip-- <= 0 && list.length() < limit) {
                list.put(brief(member.getKey()).put("created_at", member.getValue()));
            }
        }
        return new Reply(200, new JSONObject().put("err_no", 0).put("list", list));
    }

    /** The groups uid is a member of, as a bare array. */
    Reply userGroups(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.containsKey(p.optInt("uid"))) {
                list.put(groupView(group, p.optInt("uid"), false));
            }
        }
        return new Reply(200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Groups whose name holds the keywords, as uid sees them. */
    Reply searchGroups(JSONObject p) throws JSONException {
        String keywords = p.optString("keywords").trim();
        int skip = p.optInt("offset");
        JSONArray list = new JSONArray();
        for (Group group : groups.values()) {
            if (!keywords.isEmpty() && group.info.optString("name").contains(keywords) && skip-- <= 0
                    && list.length() < p.optInt("limit", 20)) {
                list.put(groupView(group, p.optInt("uid"), false));
            }
        }
        return ok(list);
    }

    /** The QR code of the group's share link, as a PNG served under files/. */
    Reply qrCode(JSONObject p) throws Exception {
        String gid = p.optString("group");
        if (!groups.containsKey(gid)) {
            return fail(1, "圈子不存在");
        }
        BitMatrix matrix = new QRCodeWriter().encode("http://app-host.example/group/group.html?group=" + gid, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, new JSONObject().put("err_no", 0).put("url", storeFile("qr_" + gid + ".png", "image/png", out.toByteArray())));
    }

    /** The pictures and video covers of the group's posts, pinned ones first. */
    Reply topPosts(JSONObject p) throws JSONException {
        JSONArray media = new JSONArray();
        for (boolean pinned : new boolean[]{true, false}) {
            for (int i = legos.size() - 1; i >= 0; i--) {
                JSONObject lego = legos.get(i);
                if (lego.getString("group").equals(p.optString("group")) && (lego.optLong("topped_at") > 0) == pinned) {
                    for (String part : lego.getString("R").split("\\|\\|")) {
                        if (part.startsWith("{") && (part.contains("\"src\"") || part.contains("\"cover_img\""))) {
                            media.put(part);
                        }
                    }
                }
            }
        }
        return ok(new JSONObject().put("top_posts", media));
    }

    /**
     * What the group's host does to a post: pin (topped_at), pick as essence (selected_at), audit
     * (PICK also picks it) or delete; the author may delete too. Read as err_no.
     */
    Reply legoAction(JSONObject p, String action) throws JSONException {
        JSONObject lego = lego(p.optLong("lego_id"));
        Group group = lego == null ? null : groups.get(lego.getString("group"));
        int uid = p.has("auditor_uid") ? p.optInt("auditor_uid") : p.optInt("uid");
        if (lego == null) {
            return fail(1, "帖子不存在");
        }
        if (!isHost(group, uid) && !(action.equals("del") && lego.optInt("uid") == uid)) {
            return fail(2, "没有权限");
        }
        switch (action) {
            case "top": lego.put("topped_at", now() / 1000); break;
            case "untop": lego.remove("topped_at"); break;
            case "select": lego.put("selected_at", now() / 1000); break;
            case "unselect": lego.remove("selected_at"); break;
            case "del": legos.remove(lego); break;
            default:
                String state = p.optString("state");
                if (!state.equals("PICK") && !state.equals("DISS")) {
                    return fail(3, "审核状态不对");
                }
                lego.put("audit", state);
                if (state.equals("PICK")) {
                    lego.put("selected_at", now() / 1000);
                    notifications.record(lego.getInt("uid"), uid, "group_lego_audit",
                            notifications.about(lego).put("auditor", brief(uid)).put("state", state));
                }
        }
        return ok(new JSONObject());
    }

    /** A comment of a member of the post's group, a reply when refer_msg_id names a comment. */
    Reply postComment(JSONObject p) throws JSONException {
        JSONObject lego = lego(p.optLong("lego_id"));
        Group group = lego == null ? null : groups.get(lego.getString("group"));
        int uid = p.optInt("uid");
        if (lego == null) {
            return fail(1, "帖子不存在");
        }
        if (group == null || !group.members.containsKey(uid)) {
            return fail(2, "请先加入圈子");
        }
        String content = p.optString("content");
        JSONObject data = content.startsWith("{") ? new JSONObject(content) : new JSONObject().put("data", content);
        if (data.optString("data").trim().isEmpty()) {
            return fail(3, "评论不能为空");
        }
        JSONArray comments = lego.optJSONArray("comments") == null ? new JSONArray() : lego.getJSONArray("comments");
        JSONObject comment = new JSONObject().put("msg_id", nextLegoId++).put("uid", uid).put("text", data.getString("data"))
                .put("refer_msg_id", p.optLong("refer_msg_id", -1)).put("created_at", now());
        comments.put(comment);
        lego.put("comments", comments);
        JSONObject about = notifications.about(lego).put("commenter", brief(uid)).put("comment", new JSONObject()
                .put("msg_id", comment.getLong("msg_id")).put("created_at", comment.getLong("created_at"))
                .put("content", new JSONObject().put("data", comment.getString("text")).put("from", "userbot_" + uid)));
        notifications.record(lego.getInt("uid"), uid, "group_lego_comment", about);
        for (int i = 0; i < comments.length() - 1; i++) {
            if (comments.getJSONObject(i).getLong("msg_id") == comment.getLong("refer_msg_id")
                    && comments.getJSONObject(i).getInt("uid") != lego.getInt("uid")) {
                notifications.record(comments.getJSONObject(i).getInt("uid"), uid, "group_lego_comment_reply", about);
            }
        }
        return ok(new JSONObject().put("comment", new JSONObject().put("msg_id", comment.getLong("msg_id"))));
    }

    /** The writer of a comment or the group's host deletes it. */
    Reply deleteComment(JSONObject p) throws JSONException {
        int uid = p.optInt("uid");
        for (JSONObject lego : legos) {
            JSONArray comments = lego.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                if (comment.getLong("msg_id") == p.optLong("msg_id")) {
                    if (comment.getInt("uid") != uid && !isHost(groups.get(lego.getString("group")), uid)) {
                        return fail(2, "没有权限");
                    }
                    comments.remove(i);
                    return ok(new JSONObject());
                }
            }
        }
        return fail(1, "评论不存在");
    }

    Reply sessionByLego(JSONObject p) throws JSONException {
        JSONObject lego = lego(p.optLong("lego_id"));
        return lego == null ? fail(1, "帖子不存在") : ok(session(lego, p.optInt("uid")));
    }

    /** What made the post's heat: who liked it (no time kept) and who commented, with what. */
    Reply legoActions(JSONObject p) throws JSONException {
        JSONObject lego = lego(p.optLong("lego_id"));
        if (lego == null) {
            return fail(1, "帖子不存在");
        }
        JSONArray actions = new JSONArray();
        JSONArray likers = lego.optJSONArray("likers");
        for (int i = 0; likers != null && i < likers.length(); i++) {
            actions.put(new JSONObject().put("type", "user_session_like").put("timestamp", "")
                    .put("data", new JSONObject().put("liker", brief(likers.getInt(i)))));
        }
        JSONArray comments = lego.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            actions.put(new JSONObject().put("type", "user_session_comment").put("timestamp", comment.getLong("created_at"))
                    .put("data", new JSONObject().put("commenter", brief(comment.getInt("uid"))).put("answer", comment.getString("text"))));
        }
        return ok(new JSONObject().put("actions", actions));
    }

    /** A user's wish to see less of a group or an author (kept on the user). */
    Reply unlike(JSONObject p, String list, String field) throws JSONException {
        JSONObject user = users.get(p.optInt("uid"));
        if (user == null) {
            return fail(1, "用户不存在");
        }
        JSONArray values = user.optJSONArray(list) == null ? new JSONArray() : user.getJSONArray(list);
        user.put(list, values.put(p.opt(field)));
        return ok(new JSONObject());
    }

    // ---- files

    String storeFile(String key, String type, byte[] bytes) {
        files.put(key, bytes);
        fileTypes.put(key, type == null ? "application/octet-stream" : type);
        return base + "/files/" + key;
    }

    /** QiniuUploader's upload: the bytes under key, answered with the URL they are served at. */
    Reply upload(String key, byte[] body, String type) throws JSONException {
        if (key == null || !key.matches("[A-Za-z0-9._-]+")) {
            key = token();
        }
        return new Reply(200, new JSONObject().put("err_no", 0).put("url", storeFile(key, type, body)));
    }

    static byte[] solidPng(int argb) throws IOException {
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
