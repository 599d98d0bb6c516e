package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * A list of posts paged from FansGroupRepository: subclasses name the page to load. Empty, it says
 * "空空如也~"; a changed card is redrawn in place. Only the group's tabs pull to refresh.
 */
public abstract class RepositoryCardListView extends BaseCardListView {

    protected RepositoryCardListView(Context context, Object... args) {
        super(context, args);
    }

    /** Asks the repository for one page; args are those the view was made with. */
    protected abstract void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback);

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                requestPage(args, page, callback);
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
