package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.chat.ChatMessage;

/**
 * Hears each message a chat list receives while the chat runs by itself, with its index.
 */
public interface ChatItemCallback {
    void onItemAction(ChatMessage message, int index);
}
