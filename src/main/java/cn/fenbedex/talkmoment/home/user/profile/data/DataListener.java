/*
 * Receives paged-feed outcomes: empty, successful or failed refreshes, and loaded or failed
 * further pages.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import java.util.ArrayList;

public interface DataListener<M> {

    void onRefreshEmpty(boolean noMoreData, boolean netError);

    void onRefreshed(ArrayList<M> data, boolean hasMore);

    void onRefreshFailed();

    void onLoadedMore(ArrayList<M> data, boolean noMoreData);

    void onLoadMoreFailed();
}
