package cn.fenbedex.talkmoment.chat;

/**
 * Told the position a message takes in a list.
 */
public interface MessageIndexListener {
    void onMessageIndex(ChatMessage msg, int index);
}
