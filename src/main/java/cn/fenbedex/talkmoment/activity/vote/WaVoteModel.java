package cn.fenbedex.talkmoment.activity.vote;

import cn.fenbedex.talkmoment.activity.WaGroupEventModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

import org.json.JSONArray;

/**
 * A group vote (card type "vote", group/vote/get/by/id): besides what every group event has, its
 * options and settings.
 */
public class WaVoteModel extends WaGroupEventModel {

    @JsonField(name = "options")
    public JSONArray mOptions;

    @JsonField(name = "is_single")
    public boolean mIsSingle = true;

    /** How many options one may pick; -1 for any number. */
    @JsonField(name = "max_choice")
    public int mMaxChoice = 1;

    @JsonField(name = "is_anonymous")
    public boolean mIsAnonymous;
}
