package cn.fenbedex.talkmoment.chat;

/**
 * A message the chat bar of a private chat sends: a ChatMessage taken over from the bar.
 */
public class WaChatModel extends ChatMessage {

    public WaChatModel(ChatMessage message) {
        // The bar gives an "@name " prefix in text and the typed words in content.
        text = message.text + message.content;
        time = message.time;
    }
}
