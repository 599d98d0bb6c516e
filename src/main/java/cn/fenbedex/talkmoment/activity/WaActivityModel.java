package cn.fenbedex.talkmoment.activity;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import java.util.ArrayList;

/**
 * A group activity (card type "activity", group/activity/get/by/id): its text, cover, kind, time
 * span and prize pool. The users who took part are added by the parser.
 */
public class WaActivityModel extends WaJSONModel {

    @JsonField(name = "id")
    public int mId;

    @JsonField(name = "type")
    public String mType;

    @JsonField(name = "content")
    public String mContent;

    @JsonField(name = "cover")
    public String mCover;

    /** "game" or "show". */
    @JsonField(name = "activity_type")
    public String mActivityType;

    @JsonField(name = "group")
    public String mGroup;

    @JsonField(name = "lego_id")
    public long mLegoId;

    @JsonField(name = "start_time")
    public long mStartTime;

    @JsonField(name = "end_time")
    public long mEndTime;

    @JsonField(name = "prize_pool")
    public int mPrizePool;

    @JsonField(name = "is_edit")
    public boolean mIsEdit;

    public ArrayList<WaUserModel> mUsers = new ArrayList<>();

    public boolean isGame() {
        return "game".equals(mActivityType);
    }

    public boolean isEnded() {
        return mEndTime > 0 && mEndTime < System.currentTimeMillis();
    }
}
