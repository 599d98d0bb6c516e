package cn.fenbedex.talkmoment.activity.vote;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A group vote (card type "vote", group/vote/get/by/id): question, options and settings. The
 * voters are added by the parser.
 */
public class WaVoteModel extends WaJSONModel {

    @JsonField(name = "id")
    public int mId;

    @JsonField(name = "type")
    public String mType;

    @JsonField(name = "content")
    public String mContent;

    @JsonField(name = "options")
    public JSONArray mOptions;

    @JsonField(name = "is_single")
    public boolean mIsSingle = true;

    /** How many options one may pick; -1 for any number. */
    @JsonField(name = "max_choice")
    public int mMaxChoice = 1;

    @JsonField(name = "end_time")
    public long mEndTime;

    @JsonField(name = "is_anonymous")
    public boolean mIsAnonymous;

    @JsonField(name = "is_edit")
    public boolean mIsEdit;

    public ArrayList<WaUserModel> mUsers = new ArrayList<>();
}
