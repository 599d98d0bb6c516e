package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * A group's essence posts (tab 精华).
 */
public class GroupListView extends BaseCardListView {

    public GroupListView(Context context, String groupId) {
        super(context, groupId);
    }

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                FansGroupRepository.getInstance().loadSelectedPosts((String) args[0], page, callback);
            }
        };
    }

    @Override
    protected boolean usePullRefresh() {
        return true;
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
