package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

/**
 * A row of a private chat's list; the same as CardModel. A row built locally (a divider, a
 * comment) starts with an empty state, which the cards observe. A divider row's text is its data.
 */
public class ChatListItem extends CardModel {

    public ChatListItem(ChatCard data) {
        super(data);
        if (mState == null) {
            mState = new WaBasicCardStateModel();
            data.setStateModel(mState);
        }
    }

    public void setText(String text) {
        setData(text);
    }
}
