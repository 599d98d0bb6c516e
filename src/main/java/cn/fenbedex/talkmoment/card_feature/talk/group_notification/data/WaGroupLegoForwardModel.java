/*
 * Notification data for a forwarded lego: the parent lego and the user who forwarded it.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoForwardModel extends WaJSONModel implements NotificationData{

    @JsonField(name = "parent_lego")
    public WaLegoModel mLegoModel;

    @JsonField(name = "child_user")
    public WaUserModel mSourceUser;

    public String getSummary() {
        // Empty string when child_user is absent; otherwise the user's name plus fixed text.
        return mSourceUser == null ? "" : mSourceUser.mName + "转发了";
    }

    @Override
    public String getListItemSummary() {
        // Requires parent_lego to be present.
        return ChatMessageParser.getPlainText(mLegoModel.mR);
    }
}
