package cn.fenbedex.talkmoment.chat;

/**
 * The message-data helpers under the name the private chat uses; the same as ChatMessageParser
 * (wrapWithSender and the rest).
 */
public class ChatDataUtils extends ChatMessageParser {
}
