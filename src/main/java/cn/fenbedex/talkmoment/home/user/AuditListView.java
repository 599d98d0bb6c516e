/*
 * Pending-post list: each page request loads the group's unaudited posts, with the first request
 * argument read as the group id, pull to refresh turned on and its own empty-state text.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import unnamed.EmptyConfig;

/**
 * A group's posts waiting for an admin's PICK or DISS (tab 待选).
 */
public class AuditListView extends RepositoryCardListView {

    public AuditListView(Context context, String groupId) {
        super(context, groupId);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadPendingPosts((String) args[0], page, callback);
    }

    @Override
    protected boolean usePullRefresh() {
        return true;
    }

    @Override
    protected void configureState(EmptyConfig config) {
        config.text = "没有待选的内容~";
    }
}
