package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * The posts the user wrote.
 */
public class PostsListView extends BaseCardListView {

    public PostsListView(Context context) {
        super(context);
    }

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                FansGroupRepository.getInstance().loadUserPosts(page, callback);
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
