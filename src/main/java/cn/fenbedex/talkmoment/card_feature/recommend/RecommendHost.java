/*
 * Marker interface with no members; RecommendPagerView implements it and RecommendManager keeps a
 * pendingTarget of this type.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

public interface RecommendHost
{
}
