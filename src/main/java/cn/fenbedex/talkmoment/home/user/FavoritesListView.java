/*
 * Lists the user's favourite posts: each page the card list asks for is loaded through the shared
 * repository's favourite-posts call, with the page number passed on unchanged.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

/**
 * The posts the user keeps as favourites.
 */
public class FavoritesListView extends RepositoryCardListView {

    public FavoritesListView(Context context) {
        super(context);
    }

    @Override
    protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
        FansGroupRepository.getInstance().loadFavoritePosts(page, callback);
    }
}
