/*
 * Lists the user's own posts, each page fetched from the shared repository by page number alone,
 * with no constructor arguments passed to the base list.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

/**
 * The posts the user wrote.
 */
public class PostsListView extends RepositoryCardListView {

    public PostsListView(Context context) {
        super(context);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadUserPosts(page, callback);
    }
}
