/*
 * Lists the posts a given user liked: the uid from the constructor comes back boxed as args[0] and
 * is unboxed for each page request to the repository.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

/**
 * The posts a user liked.
 */
public class LikesListView extends RepositoryCardListView {

    public LikesListView(Context context, int uid) {
        super(context, uid);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadLikedPosts((Integer) args[0], page, callback);
    }
}
