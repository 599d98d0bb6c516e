package cn.fenbedex.talkmoment.chat;

/**
 * A message the chat bar of a private chat sends: a ChatMessage taken over from the bar.
 */
public class WaChatModel extends ChatMessage {

    public WaChatModel(ChatMessage message) {
        text = message.text;
        time = message.time;
    }
}
