/*
 * Notification data for a lego posted to a group, with the source user, the group and the lego.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoPostModel extends WaJSONModel implements NotificationData{

    @JsonField(name = "source_user")
    public WaUserModel mSourceUser;

    @JsonField(name = "group")
    public WaGroupModel mGroupModel;

    @JsonField(name = "lego")
    public WaLegoModel mLegoModel;


    public String getSummary() {
        // Empty string when source_user is absent; otherwise the name plus fixed text.
        return mSourceUser == null ? "" : mSourceUser.mName + "给你投稿了";
    }

    @Override
    public String getListItemSummary() {
        // Requires the lego field to be present.
        return ChatMessageParser.getPlainText(mLegoModel.mR);
    }
}
