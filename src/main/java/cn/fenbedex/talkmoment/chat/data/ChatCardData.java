package cn.fenbedex.talkmoment.chat.data;

/**
 * A card record built in a private chat (a divider, a comment row); the same as CardData.
 */
public class ChatCardData extends CardData {
}
