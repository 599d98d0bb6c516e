/*
 * Receives a loaded recommendation list together with a hot-list flag, or an error signal.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import java.util.ArrayList;

public interface RecommendCallback {

    void onLoaded(ArrayList<RecommendCard> list, boolean isHotList);

    void onError();


}
