/*
 * Lists a group's selected posts. The group id given to the constructor comes back as args[0] for
 * every page request, and unlike the base list this one allows pull-to-refresh.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

/**
 * A group's essence posts (tab 精华).
 */
public class GroupListView extends RepositoryCardListView {

    public GroupListView(Context context, String groupId) {
        super(context, groupId);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadSelectedPosts((String) args[0], page, callback);
    }

    @Override
    protected boolean usePullRefresh() {
        return true;
    }
}
