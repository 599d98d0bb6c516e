package cn.fenbedex.talkmoment.activity.detail;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * One option of an activity vote with its vote count; the user behind it is read from its data.
 */
public class WaRankModel extends WaJSONModel {

    @JsonField(name = "id")
    public int mId;

    @JsonField(name = "content")
    public String mContent;

    @JsonField(name = "count")
    public int mCount;

    public int mUid;
    public String mUserAvatar;
    public String mUserName;
}
