package cn.fenbedex.talkmoment.chat;

/**
 * A ChatInputCallback for the private chat, which takes the sent text as a WaChatModel.
 */
public interface DialogChatInterface extends ChatInputCallback<Object> {

    void sendWithText(WaChatModel chatModel);

    @Override
    default void sendWithText(ChatMessage message) {
        sendWithText(message instanceof WaChatModel ? (WaChatModel) message : new WaChatModel(message));
    }
}
