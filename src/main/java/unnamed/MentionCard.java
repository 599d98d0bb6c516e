/*
 * Loads mention entries into a time-ordered list and turns each loaded entry into an update of the
 * shared talk model. Parsed JSON objects go through parseItem to parseMention, and each loaded
 * item reaches onMentionReceived, which bumps unread state and re-registers the model with
 * TalkManager. Both fetch methods answer their callback at once with an empty list, and a finished
 * load hands the sorted items to the listener when one is set.
 */
package unnamed;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 提及卡片
 */

public class MentionCard extends TimedListLoader {

    @Override
    protected UniqueItem parseItem(JSONObject obj) {
        return parseMention(obj);
    }

    @Override
    protected void onEntryLoaded(UniqueItem item) {
        onMentionReceived((CardMessage) item);
    }

    protected CardMessage parseMention(JSONObject obj) {
        return null;
    }

    public MentionCard(WaTalkModel model) {
        super(model);
    }

    @Override
    protected void fetchLatest(ResultCallback2 callback) {
        ArrayList<CardMessage> lst = new ArrayList<>();

        callback.onResult(lst);
    }

    @Override
    protected void onLoadFinished() {
        if (listener != null) listener.onItemsChanged(getSortedItems());
    }

    @Override
    protected void onDataChanged() {

    }

    protected void onMentionReceived(CardMessage message) {
        // Extra data is copied only while the model has none, so the first mention's value is
        // kept.
        if (StringUtils.isEmpty(model.mExtraData)) model.mExtraData = message.extraData;

        model.mUnReadNum++;
        model.mLastUpdateTime = message.getTime();
        model.mLastMessage = "有人@你";
        model.changeModel();

        TalkManager.getInstance().addTalkModel(model);
    }


    @Override
    protected void fetchBefore(long time, ResultCallback2 response) {
        ArrayList<CardMessage> lst = new ArrayList<>();

        response.onResult(lst);
    }

}
