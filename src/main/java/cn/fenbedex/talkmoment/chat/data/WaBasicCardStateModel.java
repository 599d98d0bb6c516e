/*
 * Holds the mutable state of a chat card, such as ids, like, favourite and comment counts, author,
 * recommendation and group data. Most fields are bound to JSON keys through @JsonField on the
 * WaJSONModel base. Getters and setters only read and write fields and never notify anyone.
 * Callers change fields and then call updateState() to mark the model changed and notify its
 * observers. toString() renders the model as JSON through JsonMapper.
 */
package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupStatus;

import java.util.ArrayList;

import org.json.JSONArray;

public class WaBasicCardStateModel extends WaJSONModel {

    /**
     * Public keys that other code can use to address these JSON fields by name; mLegoId is filled
     * from the "logo_id" key this constant holds.
     */
    public static final String LEGO_ID = "logo_id";
    public static final String COMMON_ID = "common_id";
    public static final String BRICK_ID = "brick_id";
    public static final String STAR = "star";
    public static final String SESSION_STRING = "session_string";
    public static final String MSG_ID = "msg_id";
    public static final String SOURCES = "sources";
    public static final String STATE_TYPE = "state_type";
    public static final String IS_THEME = "is_theme";
    public static final String GRAVITY_RIGHT = "gravity_right";
    public static final String LIKE = "like";
    public static final String LIKE_STATE = "like_state";
    public static final String CREATE_AT  = "create_at";
    public static final String ANSWER_PROGRESS = "answer_progress";
    public static final String CREATOR = "creator";
    public static final String AUDITOR = "auditor";
    public static final String COMMENTS = "comments";
    public static final String FOLLOW = "follow";
    public static final String COMMENT = "comment";
    public static final String FROM = "from";
    public static final String BEGIN = "begin";

    /**
     * Private keys, used only by the bindings in this class.
     */
    private static final String MSG_TOTAL = "msg_total";
    private static final String FAVORITE_STATE = "favorite_state";
    private static final String FAVORITE_NUM = "favorite_num";
    private static final String COMMENT_NUM = "comment_num";
    private static final String EXTRA_DATA = "extra_data";
    private static final String CANRECOMMEND = "canrecommend";
    private static final String ISUSRERRECOMMEND = "isuserrecommend";
    private static final String FIRSTRECOMMENDUID = "firstRecommenduid";
    private static final String AUTHOR = "author";
    private static final String AUTHORNAME = "authorname";
    private static final String FROMGROUP = "fromgroup";
    private static final String PUBLISH = "publish";
    private static final String FANSGROUPSTATUS = "fansgroupstatus";
    private static final String GROUPID = "groupid";

    /**
     * Nested user objects mapped from "auditor" and "creator"; callers read these public fields
     * directly and replace them whole through setAuditor/setCreator.
     */
    @JsonField(name = AUDITOR)
    public WaUserModel mAuditor;

    @JsonField(name = CREATOR)
    public WaUserModel mCreator;

    /**
     * The "sources" array is kept as a raw JSONArray; nothing in this class converts it into the
     * typed mSources list.
     */
    @JsonField(name = SOURCES)
    public JSONArray   mForwardGroupModels;

    /**
     * Typed source list with no JSON key; it changes only through setSources and is independent of
     * mForwardGroupModels.
     */
    public ArrayList<FansGroupModel> mSources;

    @JsonField(name = BRICK_ID)
    private long mBrickId;

    @JsonField(name = COMMON_ID)
    private long mCommonId;

    @JsonField(name = LEGO_ID)
    private long mLegoId;

    @JsonField(name = EXTRA_DATA)
    private String mExtraData;

    @JsonField(name = LIKE)
    private long mLikeNum;

    @JsonField(name = SESSION_STRING)
    private String mSessionString;

    /**
     * Public, and also exposed through getNewCreateAt/setNewCreateAt, so direct writes and setter
     * writes hit the same value.
     */
    @JsonField(name = CREATE_AT)
    public long mNewCreateAt;

    /**
     * Starts at 100 until a mapped value or another write replaces it.
     */
    @JsonField(name = ANSWER_PROGRESS)
    public int mAnswerProgress = 100;

    @JsonField(name = MSG_ID)
    private long mMsgId;

    @JsonField(name = IS_THEME)
    public boolean mIsTheme;

    /**
     * Starts as an empty string, so getStateType returns non-null unless setStateType(null) is
     * called.
     */
    @JsonField(name = STATE_TYPE)
    private String mStateType = "";

    private String mUserFrom;

    @JsonField(name = CANRECOMMEND)
    private boolean mUserCanRecommend;

    @JsonField(name = ISUSRERRECOMMEND)
    private boolean mIsUserRecommend;

    @JsonField(name = FIRSTRECOMMENDUID)
    private int mFirstRecommendUid;

    @JsonField(name = AUTHOR)
    private int mAuthor;

    @JsonField(name = AUTHORNAME)
    private String mAuthorName;

    @JsonField(name = GROUPID)
    private String mGroupId;

    public FansGroupModel mFromGroup;

    private FansGroupStatus mFansGroupStatus;

    private String mAuthorAvatar;
    private int mAuthorLevel;

    private boolean mIsEmpty;


    public boolean isEmpty() {
        return this.mIsEmpty;
    }

    @Override
    public String toString() {
        // Returns JsonMapper's JSON text for this model rather than a hand-built field list.
        return JsonMapper.toJson(this);
    }

    /**
     * setChanged() runs first so that notifyObservers() treats the model as changed. Because no
     * setter notifies, this call is the step that pushes a batch of field edits to observers.
     */
    public void updateState() {
        setChanged();
        notifyObservers();
    }

    /**
     * Star and gravity flags start false until set or mapped.
     */
    @JsonField(name = STAR)
    private boolean mIsStar          = false;
    @JsonField(name = GRAVITY_RIGHT)
    private boolean mIsGravityRight  = false;

    public long getLegoId() {
        return mLegoId;
    }

    public void setLegoId(long logoId) {
        this.mLegoId = logoId;
    }

    public long getCommonId() {
        return mCommonId;
    }

    public void setCommonId(long mCommonId) {
        this.mCommonId = mCommonId;
    }

    public long getBrickId() {
        return mBrickId;
    }

    public void setBrickId(long mBrickId) {
        this.mBrickId = mBrickId;
    }

    public long getLikeNum() {
        return mLikeNum;
    }

    public void setLikeNum(long likeNum) {
        this.mLikeNum = likeNum;
    }

    public long getNewCreateAt() {
        return mNewCreateAt;
    }

    public void setNewCreateAt(long mCreateAt) {
        this.mNewCreateAt = mCreateAt;
    }

    public String getStateType() {
        return mStateType;
    }

    public void setStateType(String mStateType) {
        this.mStateType = mStateType;
    }

    /**
     * Takes a boxed Boolean that is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setStar(Boolean star) {
        mIsStar = star;
    }

    public boolean isStar() {
        return mIsStar;
    }

    public boolean isGravityRight() {
        return mIsGravityRight;
    }

    public void setGravityRight(boolean mIsGravityRight) {
        this.mIsGravityRight = mIsGravityRight;
    }

    /**
     * The boolean "comment" flag is separate from the "comments" text held in mComments.
     */
    @JsonField(name = COMMENT)
    private boolean mIsComment       = false;

    public boolean isComment() {
        return mIsComment;
    }
    @JsonField(name = COMMENTS)
    private String mComments;

    /**
     * Returns the "comments" text (mComments), not the boolean comment flag from isComment().
     */
    public String getCommons() {
        return mComments;
    }

    public void setComments(String comments) {
        this.mComments = comments;
    }

    public void setComment(boolean isComment) {
        this.mIsComment = isComment;
    }

    @JsonField(name = FROM)
    private String   mFrom;

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    @JsonField(name = BEGIN)
    private boolean mIsBegin         = false;

    public boolean isBegin() {
        return mIsBegin;
    }

    public void setBegin(boolean begin) {
        this.mIsBegin = begin;
    }

    /**
     * Bound to the "follow" key and exposed as getTopicFollowable/setTopicFollowable.
     */
    @JsonField(name = FOLLOW)
    private boolean mTopicFollowable;

    public boolean getTopicFollowable() {
        return mTopicFollowable;
    }

    public void setTopicFollowable(boolean topicFollowable) {
        mTopicFollowable = topicFollowable;
    }

    public String getSessionString() {
        return mSessionString;
    }

    public void setSessionString(String mSessionString) {
        this.mSessionString = mSessionString;
    }

    /**
     * The like flag comes from "like_state", while the like count is mLikeNum from "like".
     */
    @JsonField(name = LIKE_STATE)
    private boolean mLiked;

    public void setLiked(boolean liked) {
        this.mLiked = liked;
    }

    public boolean isLiked() {
        return mLiked;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long logoId) {
        this.mMsgId = logoId;
    }

    /**
     * Bound to "msg_total"; it is a long like the other counters.
     */
    @JsonField(name = MSG_TOTAL)
    private long msgTotal;

    public void setMsgTotal(long msgTotal) {
        this.msgTotal = msgTotal;
    }

    public long getMsgTotal() {
        return msgTotal;
    }

    /**
     * The favourite flag comes from "favorite_state", while the favourite count comes from
     * "favorite_num".
     */
    @JsonField(name = FAVORITE_STATE)
    private boolean isFavorite;

    @JsonField(name = FAVORITE_NUM)
    private long mFavoriteNum;

    public void setFavoriteNum(long mFavoriteNum) {
        this.mFavoriteNum = mFavoriteNum;
    }

    public long getFavoriteNum() {
        return mFavoriteNum;
    }

    @JsonField(name = FAVORITE_NUM)
    public long mPopScore;

    public long getPopScore() {
        return mPopScore;
    }

    public void setPopScore(long mPopScore) {
        this.mPopScore = mPopScore;
    }

    /**
     * Comment count from "comment_num", distinct from the "comments" text.
     */
    @JsonField(name = COMMENT_NUM)
    private long mCommentNum;

    public long getCommentNum() {
        return mCommentNum;
    }

    public void setCommentNum(long mCommentNum) {
        this.mCommentNum = mCommentNum;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setExtraData(String extraData) {
        this.mExtraData = extraData;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public void setUserFrom(String mUserFrom) {
        this.mUserFrom = mUserFrom;
    }

    public String getUserFrom() {
        return mUserFrom;
    }

    public void setUserCanRecommend(boolean canRecommend) {
        this.mUserCanRecommend = canRecommend;
    }

    public boolean userCanRecommend() {
        return mUserCanRecommend;
    }

    public void setIsUserRecommend(boolean userRecommend) {
        this.mIsUserRecommend = userRecommend;
    }

    public boolean isUserRecommend() {
        return mIsUserRecommend;
    }

    public void setFirstRecommendUid(int firstRecommendUid) {
        this.mFirstRecommendUid = firstRecommendUid;
    }

    public int getFirstRecommendUid() {
        return mFirstRecommendUid;
    }

    public void setAuthor(int authorId) {
        mAuthor = authorId;
    }

    public int getAuthor() {
        return mAuthor;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String s) {
        mAuthorName = s;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setFromGroup(FansGroupModel fromGroup) {
        this.mFromGroup = fromGroup;
    }

    /**
     * Returns the same public mFromGroup field that callers can also read directly.
     */
    public FansGroupModel getmFromGroup() {
        return mFromGroup;
    }

    public FansGroupStatus getmFansGroupStatus() {
        return mFansGroupStatus;
    }

    public void setmFansGroupStatus(FansGroupStatus mFansGroupStatus) {
        this.mFansGroupStatus = mFansGroupStatus;
    }

    public void setCreator(WaUserModel creatorModel) {
        this.mCreator = creatorModel;
    }

    public void setAuditor(WaUserModel auditorModel) {
        this.mAuditor = auditorModel;
    }

    public void setSources(ArrayList<FansGroupModel> sources) {
        this.mSources = sources;
    }

    public JSONArray getForwardGroupModels() {
        return mForwardGroupModels;
    }

    /**
     * Replaces the raw "sources" array; mSources is left unchanged.
     */
    public void setForwardGroupModels(JSONArray json) {
        mForwardGroupModels = json;
    }

    /**
     * The level stays 0 until setAuthorLevel is called, since it has no JSON binding.
     */
    public void setAuthorLevel(int authorLevel) {
        this.mAuthorLevel = authorLevel;
    }

    public int getAuthorLevel() {
        return mAuthorLevel;
    }

    public void setAuthorAvatar(String avatar) {
        this.mAuthorAvatar = avatar;
    }

    public String getAuthorAvatar() {
        return mAuthorAvatar;
    }
}
