/*
 * Lets a view request recommendations for a message and reset the provider.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.talkmoment.chat.ChatMessage;

public interface RecommendProvider {

    void loadRecommend(final ChatMessage message);
    void reset();

}
