/*
 * Joins a newest-items provider and an older-pages provider into one paged feed that reports to a
 * single DataListener. setProviders installs a callback on each provider and makes the newest one
 * active. refresh loads through the newest provider and loadNextPage through the older one, and
 * either call is dropped while the active provider is busy. A newest page of 10 or more moves the
 * older provider's cursor to its last item's sort value, so paging continues below it. setListener
 * and setProviders must both run before the first refresh.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import java.util.ArrayList;

import unnamed.DataProvider;
import unnamed.DataSource;
import unnamed.Item;

/**
 * 将同一块多个provider合并在一起
 */
public class CombinedDataProvider<M extends Item> {
    private DataProvider<M> olderProvider;
    private LatestProvider<M> newestProvider;
    private DataProvider<M> activeProvider;

    /**
     * Counts items from the first non-empty newest load. It stays 0 until then, which keeps
     * loadNextPage inert and sends newest results through the first-load branch.
     */
    private int loadedCount;

    private DataListener<M> listener;

    public void setListener(DataListener<M> listener) {
        this.listener = listener;
    }

    public void setProviders(LatestProvider<M> newest, DataProvider<M> older) {
        newestProvider = newest;
        olderProvider = older;

        newestProvider.setListener(new DataSource.Callback<M>() {
            @Override
            public void onDataLoaded(ArrayList<M> list) {
                if (loadedCount == 0) {
                    if (list == null) {
                        listener.onRefreshEmpty(true, true);
                        return;
                    } else if (list.isEmpty()) {
                        listener.onRefreshEmpty(true, false);
                        return;
                    }

                    loadedCount += list.size();
                    listener.onRefreshEmpty(false, false);

                    // Example: 7 items means no older page exists, so the older provider is closed
                    // and an empty page with noMoreData true is sent. With 10 or more items, the
                    // older provider is re-armed at the last item's sort value.
                    if (list.size() < 10) {
                        olderProvider.setNoMoreData(true);
                        listener.onLoadedMore(new ArrayList<M>(), true);
                    } else {
                        olderProvider.resetState();
                        olderProvider.setCursor(list.get(list.size() - 1).getSortValue());
                    }

                    if (!list.isEmpty()) {
                        listener.onRefreshed(list, list.size() == 10);
                    }

                } else {
                    if (list == null) {
                        listener.onRefreshFailed();
                        return;
                    }

                    // On a later refresh, only exactly 10 items re-arm the older provider; shorter
                    // pages leave its cursor where it was.
                    boolean hasMore = list.size() == 10;
                    if (hasMore) {
                        olderProvider.resetState();
                        olderProvider.setCursor(list.get(list.size() - 1).getSortValue());
                    }

                    listener.onRefreshed(list, hasMore);
                }
            }

            @Override
            public void onItemChanged(M item) {
            }

            @Override
            public void onStatusChanged(boolean first, boolean second) {
            }
        });

        olderProvider.setListener(new DataSource.Callback<M>() {
            @Override
            public void onDataLoaded(ArrayList<M> list) {
                if (list == null) {
                    listener.onLoadMoreFailed();
                    return;
                }

                listener.onLoadedMore(list, list.size() < 10);
            }

            @Override
            public void onItemChanged(M item) {
            }

            @Override
            public void onStatusChanged(boolean first, boolean second) {
            }
        });

        activeProvider = newestProvider;
    }

    public void refresh() {
        if (!activeProvider.isIdle()) {
            return;
        }

        activeProvider = newestProvider;
        activeProvider.load();
    }

    public void loadNextPage() {
        if (loadedCount == 0) {
            return;
        }

        if (!activeProvider.isIdle()) {
            return;
        }

        activeProvider = olderProvider;
        activeProvider.load();
    }

    public boolean isNewestActive() {
        return activeProvider == newestProvider;
    }
}
