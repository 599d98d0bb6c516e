/*
 * Parses one friend-list row from JSON into a user model and its created_at time, which also
 * serves as the sort value. Parse exceptions are swallowed, leaving userInfo null or createdAt 0;
 * FriendListView drops entries without userInfo.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import org.json.JSONObject;

import unnamed.Item;

public class FriendEntry implements Item {
    public WaUserInfoModel userInfo;
    private long createdAt;

    public FriendEntry(JSONObject json) {
        try {
            userInfo = JsonMapper.parse(WaUserInfoModel.class, json);
            createdAt = json.getLong("created_at");
        } catch (Exception e) {

        }
    }

    @Override
    public long getTime() {
        return createdAt;
    }

    @Override
    public long getSortValue() {
        return createdAt;
    }
}
