/*
 * Notification data for a lego audit, mapped from the JSON fields auditor, group, lego and state.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaGroupLegoAuditModel extends WaJSONModel implements NotificationData {

    @JsonField(name = "auditor")
    public WaUserModel mAuditor;

    @JsonField(name = "group")
    public WaGroupModel mGroupModel;

    @JsonField(name = "lego")
    public WaLegoModel mLegoModel;

    @JsonField(name = "state")
    public String mState;

    public String getSummary() {
        // Returns an empty string when no auditor was parsed; otherwise it returns the auditor's
        // name followed by fixed message text.
        return mAuditor == null ? "" : mAuditor.mName + "通过了你的投稿";
    }

    @Override
    public String getListItemSummary() {
        // Unlike getSummary, this reads mLegoModel without a null check, so the lego field must be
        // present.
        return ChatMessageParser.getPlainText(mLegoModel.mR);
    }
}
