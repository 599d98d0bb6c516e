package unnamed;

import org.json.JSONObject;

/**
 * A user as the user endpoints give it: uid, name, nickname (the name when absent), avatar,
 * gender (1 male, 2 female) and level.
 */
public class UserInfo {
    protected int uid;
    protected String name;
    protected String nickname;
    protected String avatar;
    protected int gender;
    protected int level;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        uid = json.optInt("uid", uid);
        name = json.optString("name", name);
        nickname = json.optString("nickname", name);
        avatar = json.optString("avatar", avatar);
        gender = json.optInt("gender", gender);
        level = json.optInt("level", level);
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The gender as shown: 男, 女, or empty when unknown. */
    public String getGender() {
        return gender == 1 ? "男" : gender == 2 ? "女" : "";
    }

    public int getLevel() {
        return level;
    }
}
