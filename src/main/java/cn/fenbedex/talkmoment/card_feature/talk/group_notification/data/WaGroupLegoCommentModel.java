/*
 * Notification data for a comment on a lego, mapped from the JSON fields commenter, group, comment
 * and lego. The raw comment object is kept as JSON until init() parses it into a chat model.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class WaGroupLegoCommentModel extends WaJSONModel implements NotificationData{

    @JsonField(name = "commenter")
    public WaUserModel mCommenter;

    @JsonField(name = "group")
    public WaGroupModel mGroupModel;

    @JsonField(name = "comment")
    public JSONObject mComment;

    @JsonField(name = "lego")
    public WaLegoModel mLegoModel;

    /**
     * Not bound to any JSON field, so it keeps its default unless set elsewhere.
     */
    public boolean mIsReply;

    public WaLabChatModel mLabChatModel;

    /**
     * Call after parsing. Only the first parsed message is kept, and a null or empty result gives
     * a blank WaLabChatModel, so mLabChatModel is never null afterwards.
     */
    public WaGroupLegoCommentModel init() {
        ArrayList<WaLabChatModel> res = LabManager.parseMessages(mComment);
        if (res == null || res.isEmpty()) {
            mLabChatModel = new WaLabChatModel();
        } else {
            mLabChatModel = res.get(0);
        }
        return this;
    }

    public String getSummary() {
        // Empty string when no commenter was parsed.
        return mCommenter == null ? "" : mCommenter.mName + "评论了你";
    }

    @Override
    public String getListItemSummary() {
        return ChatMessageParser.getPlainText(mLegoModel.mR);
    }

    public String getCommentString() {
        // Null only if init() has not run yet.
        if (mLabChatModel == null) {
            return null;
        }
        return mLabChatModel.mSummary;
    }
}
