/*
 * Data model for a profile response, where JsonField binds each annotated field of this
 * WaJSONModel to a JSON key: friend status, points level, friend count, user info and an error
 * message.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

public class WaProfileRequestModel extends WaJSONModel {
    @JsonField(key = "friend_status")
    public int mFriendStatus;

    @JsonField(key = "points_level")
    public WaPointLevelModel mPointLevelModel;

    @JsonField(key = "friends_count")
    public int mFriendsCount;

    @JsonField(key = "user")
    public WaUserInfoModel mUserModel;

    @JsonField(key = "error")
    public String mErrMessage;
    
    
    /**
     * Unlike the other fields it carries no JsonField key.
     */
    public FansGroupModel mGroupModel;
}
