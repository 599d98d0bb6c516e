package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * The posts the user keeps as favourites.
 */
public class FavoritesListView extends BaseCardListView {

    public FavoritesListView(Context context) {
        super(context);
    }

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                FansGroupRepository.getInstance().loadFavoritePosts(page, callback);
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
