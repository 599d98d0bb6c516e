package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * A group's posts (tab 全部), in the order the chosen source gives.
 */
public class MemberListView extends RepositoryCardListView {

    /** 0 all, 1 newest first, 2 only the owner's posts. */
    private int sourceType;

    public MemberListView(Context context, FansGroupModel group) {
        super(context, group);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadGroupPosts(((FansGroupModel) args[0]).groupId, sourceType, page, callback);
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    protected boolean usePullRefresh() {
        return true;
    }
}
