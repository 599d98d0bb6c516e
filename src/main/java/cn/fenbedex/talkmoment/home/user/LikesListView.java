package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * The posts a user liked.
 */
public class LikesListView extends BaseCardListView {

    public LikesListView(Context context, int uid) {
        super(context, uid);
    }

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                FansGroupRepository.getInstance().loadLikedPosts((Integer) args[0], page, callback);
            }
        };
    }

    @Override
    protected boolean usePullRefresh() {
        return false;
    }

    @Override
    protected void configureState(EmptyConfig config) {
        config.text = "空空如也~";
    }

    @Override
    protected void onCardUpdated(RecommendCard card) {
        FansGroupRepository.refreshCard(adapter, card);
    }
}
