package cn.fenbedex.talkmoment.activity;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import java.util.ArrayList;

/**
 * What a group activity and a group vote share as a post's payload: id, card type, text, end
 * time and whether it is still being written. The users who took part are added by the parser.
 */
public class WaGroupEventModel extends WaJSONModel {

    @JsonField(name = "id")
    public int mId;

    @JsonField(name = "type")
    public String mType;

    @JsonField(name = "content")
    public String mContent;

    @JsonField(name = "end_time")
    public long mEndTime;

    @JsonField(name = "is_edit")
    public boolean mIsEdit;

    public ArrayList<WaUserModel> mUsers = new ArrayList<>();

    public boolean isEnded() {
        return mEndTime > 0 && mEndTime < System.currentTimeMillis();
    }
}
