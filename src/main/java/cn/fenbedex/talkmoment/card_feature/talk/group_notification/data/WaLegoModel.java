package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * The post ("lego") a notification is about: its id and its content (mR, the message text that
 * ChatMessageParser.getPlainText reads).
 */
public class WaLegoModel extends WaJSONModel {

    @JsonField(name = "id")
    public long mId;

    @JsonField(name = "r")
    public String mR;
}
