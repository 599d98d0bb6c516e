/*
 * Minimal user record parsed from the JSON fields uid, name and avatar, which the notifications'
 * summaries use for names.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaUserModel extends WaJSONModel {

    @JsonField(name = "uid")
    public int mUid;

    @JsonField(name = "name")
    public String mName;

    @JsonField(name = "avatar")
    public String mAvatar;
}
