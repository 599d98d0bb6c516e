package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.EmptyConfig;

/**
 * A group's posts waiting for an admin's PICK or DISS (tab 待选).
 */
public class AuditListView extends BaseCardListView {

    public AuditListView(Context context, String groupId) {
        super(context, groupId);
    }

    @Override
    protected RecommendListAdapter createLoader(final Object... args) {
        return new RecommendListAdapter(callbackListener) {
            @Override
            protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                FansGroupRepository.getInstance().loadPendingPosts((String) args[0], page, callback);
            }
        };
    }

    @Override
    protected boolean usePullRefresh() {
        return true;
    }

    @Override
    protected void configureState(EmptyConfig config) {
        config.text = "没有待选的内容~";
    }

    @Override
    protected void onCardUpdated(RecommendCard card) {
        FansGroupRepository.refreshCard(adapter, card);
    }
}
