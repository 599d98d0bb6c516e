package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * One group a post was forwarded to (an entry of the post's "sources"), with who forwarded it.
 */
public class WaForwardGroupModel extends WaJSONModel {

    @JsonField(name = "group")
    public WaGroupModel mForwardModel;

    @JsonField(name = "author")
    public WaUserModel mAuthorModel;
}
