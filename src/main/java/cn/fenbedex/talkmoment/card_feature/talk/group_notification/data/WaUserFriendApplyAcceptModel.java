/*
 * Notification data telling the user that a friend request was accepted; its text is fixed rather
 * than built from the target user.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import unnamed.Item;

public class WaUserFriendApplyAcceptModel extends WaJSONModel implements NotificationData, Item{

    @JsonField(name = "target_user")
    public WaUserInfoModel mSourceUser;

    /**
     * No JSON binding, so the time and sort value stay 0 unless this is set directly.
     */
    public long mCreate;

    public WaUserFriendApplyAcceptModel() {
    }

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
        // Same text as getSummary.
        return "对方同意成为你的好友";
    }

    public String getSummary() {
        return "对方同意成为你的好友";
    }
}
