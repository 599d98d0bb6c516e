/*
 * Notification data for an incoming friend request, sorted by created_at, with fixed summary text.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import unnamed.Item;

public class WaUserFriendApplyModel extends WaJSONModel implements NotificationData, Item{

    @JsonField(name = "source_user")
    public WaUserInfoModel mSourceUser;

    @JsonField(name = "created_at")
    public long mCreate;

    @JsonField(name = "state")
    public int mState;

    @Override
    public long getTime() {
        return mCreate;
    }

    @Override
    public long getSortValue() {
        return mCreate;
    }

    @Override
    public String getListItemSummary() {
        // Same fixed text as getSummary.
        return "对方请求添加你为好友";
    }

    public String getSummary() {
        return "对方请求添加你为好友";
    }
}
