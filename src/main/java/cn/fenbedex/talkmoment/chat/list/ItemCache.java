package cn.fenbedex.talkmoment.chat.list;

import java.util.HashMap;

/**
 * The cards of a chat room kept by message id while the room is open; reset empties it.
 */
public class ItemCache extends HashMap<Long, CardModel> {

    public void reset() {
        clear();
    }
}
