package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * The group a notification is about: its id, name and avatar.
 */
public class WaGroupModel extends WaJSONModel {

    @JsonField(name = "group")
    public String mGroup;

    @JsonField(name = "name")
    public String mName;

    @JsonField(name = "avatar")
    public String mAvatar;
}
