package cn.fenbedex.talkmoment.group;

/**
 * Callback run by GroupListBridge.notifyListener when a card's data changes.
 */
public interface StreamModelListener {
    void onStreamModelChanged(CardData cardData);
}
