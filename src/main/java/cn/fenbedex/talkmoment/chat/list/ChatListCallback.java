package cn.fenbedex.talkmoment.chat.list;

/**
 * The state a private chat's list shares with its cards; the chat hears the cards' events in
 * onEvent. Its rooms are the lab's (WaLabChatListView, WaLabChatModel), so its cards are lab
 * cards from the start.
 */
public class ChatListCallback extends CardSelectionState {

    /** The list shows a room's messages as the lab does; the same as inLab. */
    public boolean labMode = true;

    public ChatListCallback() {
        inLab = true;
    }
}
