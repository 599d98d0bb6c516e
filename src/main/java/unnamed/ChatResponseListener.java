/*
 * Receives a reply with its request, which pulled replies pass as null, or a failure.
 */
package unnamed;

import cn.fenbedex.talkmoment.chat.ChatMessage;

/**
 * 聊天返回监听
 */
public interface ChatResponseListener {
    void onMessageReply(ChatMessage request, ChatMessage reply);

    void onFailure();
}
