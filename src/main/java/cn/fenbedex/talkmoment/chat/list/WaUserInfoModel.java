/*
 * Holds one user's profile fields. The fields are bound to JSON keys through @JsonField for
 * WaJSONModel mapping. The JSONObject constructor reads the same keys by hand, except title, which
 * only the annotation mapping or setTitle fills.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;

import org.json.JSONObject;

public class WaUserInfoModel extends WaJSONModel {

    @JsonField(name = "uid")
    private int mUserId;

    @JsonField(name = "gender")
    private int mGender;

    @JsonField(name = "avatar")
    private String mAvatar;

    @JsonField(name = "name")
    private String mNickName;

    @JsonField(name = "desc")
    private String mDesc;

    @JsonField(name = "background")
    private String mBackground;

    @JsonField(name = "birthday")
    private String mBirthday;

    /**
     * Starts at -1 with the no-argument constructor; the JSONObject constructor overwrites it
     * using optInt, which gives 0 when level is absent.
     */
    @JsonField(name = "level")
    private int mLevel = -1;

    @JsonField(name = "title")
    private WaMemberTitleModel mTitle;

    public WaUserInfoModel() {
    }

    public WaUserInfoModel(JSONObject data) {
        // A null object leaves every field at its default: numbers 0, strings null and level -1.
        if (data == null) {
            return;
        }
        // The opt getters do not throw: missing numbers become 0 and missing strings become empty
        // strings.
        mUserId = data.optInt("uid");
        mGender = data.optInt("gender");
        mAvatar = data.optString("avatar");
        mNickName = data.optString("name");
        mDesc = data.optString("desc");
        mLevel = data.optInt("level");
        mBackground = data.optString("background");
        mBirthday = data.optString("birthday");
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String background) {
        this.mBackground = background;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    /**
     * True exactly when the nickname is non-empty; a JSON object without name gives an empty
     * nickname and so false.
     */
    public boolean isNotAi() {
        return getNickName().length() > 0;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int mLevel) {
        this.mLevel = mLevel;
    }

    public WaMemberTitleModel getTitle() {
        return mTitle;
    }

    public void setTitle(WaMemberTitleModel title) {
        this.mTitle = title;
    }
}
