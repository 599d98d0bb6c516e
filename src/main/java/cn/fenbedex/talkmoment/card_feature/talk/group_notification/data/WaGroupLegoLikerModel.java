/*
 * Notification data for a like on a lego; the liker is stored in the field named mAuditor.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoLikerModel extends WaJSONModel implements NotificationData {

    @JsonField(name = "liker")
    public WaUserModel mAuditor;

    @JsonField(name = "group")
    public WaGroupModel mGroupModel;

    @JsonField(name = "lego")
    public WaLegoModel mLegoModel;


    public String getSummary() {
        // Empty string when no liker was parsed; otherwise the name plus fixed text.
        return mAuditor == null ? "" : mAuditor.mName + "给你点了赞";
    }

    @Override
    public String getListItemSummary() {
        return ChatMessageParser.getPlainText(mLegoModel.mR);
    }

}
