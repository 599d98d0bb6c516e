/*
 * Receives chat input actions: send text, send a tip, image selection click.
 */
package cn.fenbedex.talkmoment.chat;

public interface ChatInputCallback<M> {
    void sendWithText(ChatMessage msg);

    void sendWithTip(M tip);

    boolean onImageSelectClicked();
}
