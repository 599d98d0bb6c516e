package cn.fenbedex.talkmoment.group.combination;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.CardData;

/**
 * What a post card hands its list with a comment action (code 15): the post and its row, the
 * comment replied to (its message, author, ids and text) and where the card's anchor ends, so
 * the list can place the reply input.
 */
public class CombinationActionParams {

    public RecommendCard card;
    public CardData cardData;

    public ChatMessage message;
    public WaUserInfoModel user;
    public String text;
    public long referMsgId;
    public long commentId;

    public int anchorBottom;
    public Object extra;
}
