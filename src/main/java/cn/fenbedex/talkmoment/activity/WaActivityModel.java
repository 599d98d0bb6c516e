package cn.fenbedex.talkmoment.activity;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

/**
 * A group activity (card type "activity", group/activity/get/by/id): besides what every group
 * event has, its cover, kind, group, time span and prize pool.
 */
public class WaActivityModel extends WaGroupEventModel {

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

    @JsonField(name = "prize_pool")
    public int mPrizePool;

    public boolean isGame() {
        return "game".equals(mActivityType);
    }
}
