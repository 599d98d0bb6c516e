package cn.fenbedex.talkmoment.chat;

/**
 * What a chat bar hands its owner, under the name the recommendation rooms use; the same as
 * ChatInputCallback.
 */
public interface ChatBarInterface extends ChatInputCallback {
}
