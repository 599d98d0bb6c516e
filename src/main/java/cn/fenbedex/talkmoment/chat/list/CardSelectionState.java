package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import java.util.Observable;

/**
 * The state a chat list shares with its cards (lab, discuss, read-only and selection modes, the
 * card it recommends) and the way back from a card to the list's owner. Cards observe it; a
 * change of the selection mode reaches them with its key. An event a card sends (notifyEvent or
 * onAction) reaches the owner under whichever name it implements: onBridgeEvent, onAction or
 * onEvent.
 */
public class CardSelectionState extends Observable {

    public boolean inLab;
    public boolean discuss;
    public boolean discussMode;
    public boolean inEducation;
    public boolean inCollect;
    public boolean readOnly;
    public boolean disabled;
    public boolean hasHeader;
    public boolean hasInput;
    public boolean isInStory;
    public boolean autoMode;

    /** Whether cards show their selection boxes; isSelecting and inSelectMode say the same. */
    public boolean selectable;
    public boolean isSelecting;
    public boolean inSelectMode;

    public RecommendCard recommendCard;

    /** The group the list's room belongs to, and whether the user has joined it. */
    public String groupId;
    public boolean joined;

    /** Sets a mode by its key, 3 for the automatic chat, else selection, and tells the cards. */
    public void setState(int key, boolean on) {
        if (key == 3) {
            autoMode = on;
        } else {
            selectable = on;
            isSelecting = on;
            inSelectMode = on;
        }
        setChanged();
        notifyObservers(key);
    }

    /** A card tells the owner of an event (its type and the card's model or view). */
    public void notifyEvent(int type, Object data) {
        onBridgeEvent(type, data);
    }

    public void onBridgeEvent(int type, Object data) {
        onAction(type, data);
    }

    public void onAction(int type, Object data) {
        onEvent(type, data);
    }

    public void onEvent(int type, Object data) {
    }

    /** A card was tapped as a whole: event 0 with the card. */
    public void onCardClicked(WaChatBasicCard card) {
        notifyEvent(0, card);
    }
}
