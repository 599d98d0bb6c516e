/*
 * Holds one chat message: content, sender and receiver, ids, like state, display flags and the
 * cards built from it. buildCards turns content into CardData cards, queues preloading for web
 * video sources, lets a news card without a cover borrow an image card's picture, and stamps every
 * card with one state model parsed from stateJson. A one-shot MessageCallback can be attached and
 * fired with notifyAndClear, and copy returns a shallow clone.
 */
package cn.fenbedex.talkmoment.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import unnamed.Item;

public class ChatMessage implements Item, Cloneable {
    public interface MessageCallback {
        public void onNotified(ChatMessage msg);
    }

    public String title;
    public String content;
    public String groupId;
    public WaUserInfoModel sender;
    public WaUserInfoModel receiver;
    public String sessionId;
    public boolean topicFollowable;
    public long commonId;
    public long brickId;
    public long likeNum;
    public String extra;
    public long newCreateAt;
    public JSONArray tagArray, commentArray, legoArray;
    public WaTopicTipModel topicTip;

    public boolean liked;
    public boolean expanded;
    public boolean hidden;
    public boolean autoPlay;

    public ArrayList<ChatCard> cards;
    public long legoId;
    public long time;

    public long timestamp = 0;

    public boolean theme = false;
    public int index = 0;
    public String text = "";
    public String pattern = "*";
    public boolean pending;

    public double score;
    public MessageCallback callback;
    public String source = "";

    public boolean flagged = false;

    public String stateJson = "{}";

    public ChatMessage() {
        extra = "";
        legoId = 0;
        commonId = 0;
        brickId = 0;
        likeNum = 0;
    }

    public void setListener(MessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Fires the attached callback at most once: it is cleared after the call, so a second call
     * returns false until setListener is called again.
     */
    public boolean notifyAndClear() {
        if (callback != null) {
            callback.onNotified(this);
            callback = null;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds cards from scratch on each call; content must be set first, since it is handed to
     * ChatMessageParser to produce the card infos.
     */
    public void buildCards() {
        cards = new ArrayList<>();

        ArrayList<ChatCardInfo> infos = ChatMessageParser.mergeNewsAndImages(content);
        for(int i = 0; i < infos.size(); i++) {
            final CardData data = new CardData(infos.get(i));
            // For a video card whose model type is "web_url", the source is posted for preloading
            // by MediaManager with legoId passed along; a failed cast or missing field is
            // swallowed and the card is still added.
            if ("video".equals(data.getType())) {
                try {
                    final FireworksWebViewModel webViewModel = (FireworksWebViewModel) data.getDataModel();
                    if (webViewModel.mType.equals("web_url")) {
                        AppController.getInstance().post(new DelayedTask() {
                            @Override
                            public void execute() {
                                MediaManager.getInstance().preload(webViewModel.mSource, null, true, legoId);
                            }
                        });
                    }
                    DebugLog.log("dev:" + webViewModel);
                } catch (Exception e) {
                }
            }
            cards.add(data);
        }
        if (cards.size() == 0) {
            return;
        }
        // A single state model object is shared by all cards, so each loop pass sets the same
        // values on the same object and every card ends up with identical state.
        WaBasicCardStateModel stateModel = JsonMapper.fromJson(WaBasicCardStateModel.class, stateJson);
        boolean isTheme = stateModel.mIsTheme ;
        // Runs before the stamping loop, so an image card it removes gets no state.
        fixNewsCover();
        for (int i = 0; i < cards.size(); i++) {
            CardData info = (CardData) cards.get(i);
            info.lastUpdateTime = legoId;
            info.subtitle = extra;
            info.hidden = hidden;
            stateModel.setLegoId(legoId);
            stateModel.setCommonId(commonId);
            stateModel.setLikeNum(likeNum);
            stateModel.mIsTheme = isTheme ;
            info.stateModel = stateModel;
            info.state = stateModel.toString();
        }
    }

    // a news card without cover takes the first image card as its cover
    private void fixNewsCover() {
        if (cards.size() <= 1) {
            return;
        }
        // The method returns as soon as the first news card is found to have a cover or has been
        // given one. Example: [news without cover_img, image A, text] becomes [news with cover_img
        // {"src": A's getImageUrl(0, true)}, text].
        for(int i = 0; i < cards.size(); i++) {
            CardData cardData = (CardData) cards.get(i);
            if (cardData.type.equals("news")) {
                try {
                    JSONObject model = new JSONObject(cardData.getData());
                    if (model.optJSONObject("cover_img") != null) {
                        return;
                    }
                    for(int j = 0; j < cards.size(); j++) {
                        CardData imageData = (CardData) cards.get(j);
                        if (imageData.type.equals("multi_image") || imageData.type.equals("image")) {
                            FireworksImageModel imageModel = new FireworksImageModel(imageData.getData());
                            String coverUrl = imageModel.getImageUrl(0, true);
                            JSONObject coverImg = new JSONObject();
                            coverImg.put("src", coverUrl);
                            model.put("cover_img", coverImg);
                            cardData.setData(model.toString());
                            // The image card is dropped because its picture now shows as the news
                            // cover; returning at once means the list is not iterated after the
                            // removal.
                            cards.remove(imageData);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        return content;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getSortValue() {
        return time;
    }

    /**
     * Shallow copy: cards, JSON arrays, user models and callback are shared with the original. The
     * class is Cloneable, so Object.clone does not throw and null is not returned in practice.
     */
    public ChatMessage copy() {
        try {
            return (ChatMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates to copy, which calls Object.clone directly, so there is no recursion.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
