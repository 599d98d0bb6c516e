package cn.fenbedex.talkmoment.chat.data;

/**
 * A chat card record under the name the group stream's recommendation rows use; the same as
 * CardData (its summary and sortOrder).
 */
public class ChatModel extends CardData {
}
