/*
 * Holds one topic tip: its display text, topic, root topic, ids, hot flag, background colour,
 * timestamp and source. WaJSONModel fills the @JsonField fields, with "text" going to mTopic and
 * "display" to mDisplay. The JSONObject constructor instead reads "text" into the display text and
 * "topic" into the topic. The three-argument constructor shortens "#...#" display text through
 * formatText. getTopic and setTopic turn a null topic into "", and getRootTopic falls back to a
 * default label.
 */
package cn.fenbedex.talkmoment.chat.bar;

import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONObject;

import unnamed.StringUtils;

public class WaTopicTipModel extends WaJSONModel {
    @JsonField(value = "text")
    private String mTopic;

    @JsonField(value = "hot")
    private boolean mIsHot;
    @JsonField(value = "root_topic")
    private String mRootTopic;
    @JsonField(value = "topic_id")
    private int mTopicId;
    /**
     * Stays "user_topic" until setFrom changes it.
     */
    private String mFrom = "user_topic";

    private int mId;
    private long mTimestamp;
    private int mBgColor = 0x00000000;
    @JsonField(value = "display")
    private String mDisplay;
    public boolean isDelete;

    public WaTopicTipModel() {

    }

    public WaTopicTipModel(String display, String topic, int id) {
        this.mDisplay = display;
        this.mTopic = topic;
        this.mId = id;

        formatText();
    }

    /**
     * This constructor skips formatText and leaves both ids at 0.
     */
    public WaTopicTipModel(JSONObject object) {
        mDisplay = object.optString("text", "");
        mTopic = object.optString("topic", "");
    }

    public WaTopicTipModel(String display, String topic) {
        this(display, topic, 0);
    }

    public void setHot(boolean isHot) {
        this.mIsHot = isHot;
    }

    public boolean getHot() {
        return mIsHot;
    }

    public int getId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int bgColor) {
        this.mBgColor = bgColor;
    }

    public String getText() {
        return mDisplay;
    }

    public void setText(String text) {
        this.mDisplay = text;
    }

    public String getTopic() {
        if (mTopic == null) {
            mTopic = "";
        }

        return mTopic;
    }

    public void setTopic(String topic) {
        if (topic == null) {
            mTopic = "";
        } else {
            mTopic = topic;
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public boolean isEmpty() {
        return ObjectUtils.isEmpty(mDisplay, mTopic);
    }

    public boolean isSameTip(WaTopicTipModel tip) {
        // Both display text and topic must be equal; the other tip's getTopic turns its null topic
        // into "".
        return mDisplay.equals(tip.getText()) && mTopic.equals(tip.getTopic());
    }

    private void formatText() {
        // "#a_b#" is displayed as its last "_" part, "b"
        if (StringUtils.isEmpty(mDisplay)) {
            return;
        }

        if (mDisplay.startsWith("#") && mDisplay.endsWith("#")) {
            // Every "#" is removed, and a single part is left alone. For example, "#sport_ball#"
            // becomes "ball", while "#ball#" stays "#ball#".
            String filtered = mDisplay.replaceAll("#", "");
            String split[] = filtered.split("_");

            if (split.length > 1) {
                mDisplay = split[split.length - 1];
            }
        }
    }

    public int getTopicId() {
        return mTopicId;
    }

    public void setTopicId(int mTopicId) {
        this.mTopicId = mTopicId;
    }

    public String getRootTopic() {
        // A null or empty root topic returns the default label without storing it.
        if (mRootTopic == null || mRootTopic.equals("")) {
            return "休闲";
        }

        return mRootTopic;
    }

    public void setRootTopic(String mRootTopic) {
        this.mRootTopic = mRootTopic;
    }
}
