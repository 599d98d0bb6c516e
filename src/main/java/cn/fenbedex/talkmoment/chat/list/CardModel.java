/*
 * Wraps a stored ChatCard for the chat list, adding view flags, a parsed state object and a link
 * to the card view that shows it. Most getters read straight through to the ChatCard. The state is
 * parsed once and cached back on the ChatCard, so later wrappers of the same ChatCard share one
 * object. saveState writes it back both as text and as the object before persisting.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

public class CardModel {

    public int mIndex;
    public boolean mLoaded = false;
    public boolean mEnabled = false;
    public boolean mVisible = false;
    public boolean mExpanded = false;
    public boolean mPinned;
    public String mDescription = "";
    public boolean mHidden = false;

    public Object mTag;

    private ChatCard mChatModel;
    private WaChatBasicCard mCard;

    public AudioDataModel mRecord;

    public WaBasicCardStateModel mState;

    public Object mDataModel;

    /**
     * Only a web-view card has anything to stop; any other card type, or no card set yet, is
     * ignored.
     */
    public void stopCardWebView() {
        if (mCard instanceof WaWebViewCard) {
            ((WaWebViewCard)mCard).stopWebView();
        }
    }

    private static long sLocalMessageCount;

    /** A new id for the message of a card built here rather than received. */
    public static synchronized String createSubtitle() {
        // The counter starts at zero each time the class loads, so the first id is "1";
        // synchronized keeps concurrent callers from getting the same id.
        return String.valueOf(++sLocalMessageCount);
    }

    public CardModel(ChatCard data) {
        mChatModel = data;

        WaBasicCardStateModel cached = data.getStateModel();
        if (cached != null) {
            mState = cached;
        } else {
            mState = JsonMapper.fromJson(WaBasicCardStateModel.class, data.getState());
        }
        // Storing mState back on data makes the next CardModel built from the same ChatCard take
        // the cached branch and share this instance instead of parsing again.
        data.setStateModel(mState);
    }

    public String getType() { return mChatModel.getType(); }
    public Object getModel() { return mChatModel.getModel(); }
    public Object getDataModel() { return mChatModel.getDataModel(); }
    public String getData() { return mChatModel.getData(); }
    public long getTime() { return mChatModel.getTime(); }

    public void setCard(WaChatBasicCard card) {
        mCard = card;
    }
    /**
     * Failures from serialising or from update are printed and swallowed, so the caller gets no
     * sign that the state wasn't saved.
     */
    public void saveState() {
        try {
            mChatModel.setState(mState.toString());
            mChatModel.setStateModel(mState);
            mChatModel.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() { return " type " + mChatModel.getType() + " data " + mChatModel.getData(); }
    public WaBasicCardStateModel getStateModel() { return mState; }
    public Object getExtraData() { return mChatModel.getExtraData(); }

    public void setData(String data) {
        mChatModel.setData(data);
    }
    /**
     * Only CardData and WaLabChatModel hold a settable data model; for other ChatCard types the
     * value is dropped.
     */
    public void setDataModel(Object m) {
        if (mChatModel instanceof CardData) {
            ((CardData)mChatModel).dataModel = m;
        } else if (mChatModel instanceof WaLabChatModel) {
            ((WaLabChatModel) mChatModel).mDataModel = m;
        }
    }
}
