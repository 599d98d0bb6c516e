package cn.fenbedex.talkmoment.chat.list;

/**
 * What a card does for the kind of list it is in (lab, discuss or chat) each time it is bound.
 */
public interface ChatEventListener {
    void onEvent(CardModel event);
}
