package unnamed;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * Fetches one page of a DataProvider. The provider asks useCache(); when true it first offers the
 * page to loadCache(cursor, callback), and when that returns false (or useCache() is false) it
 * calls load(cursor, callback). The callback gets the page's items, or null on failure.
 * <p>
 * Callers implement these three steps under several names; each name below hands on to the next
 * one of the same step, so overriding any one of them is enough.
 */
public abstract class PageLoader<M> {

    // ---- load a page

    public void load(long cursor, ResultCallback2<ArrayList<M>> callback) {
        loadPage(cursor, callback);
    }

    public void loadPage(long cursor, ResultCallback2<ArrayList<M>> callback) {
        fetch(cursor, callback);
    }

    public void fetch(long cursor, ResultCallback2<ArrayList<M>> callback) {
    }

    // ---- offer the page from a cache; true when the callback was (or will be) served from it

    public boolean loadCache(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return loadPrevious(cursor, callback);
    }

    public boolean loadPrevious(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return skip(cursor, callback);
    }

    public boolean skip(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return refresh(cursor, callback);
    }

    public boolean refresh(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return loadMore(cursor, callback);
    }

    public boolean loadMore(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return fetchCache(cursor, callback);
    }

    public boolean fetchCache(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return shouldLoad(cursor, callback);
    }

    public boolean shouldLoad(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return loadFromCache(cursor, callback);
    }

    public boolean loadFromCache(long cursor, ResultCallback2<ArrayList<M>> callback) {
        return false;
    }

    // ---- whether to try the cache first

    public boolean useCache() {
        return hasCache();
    }

    public boolean hasCache() {
        return hasMore();
    }

    public boolean hasMore() {
        return isEnd();
    }

    public boolean isEnd() {
        return canRefresh();
    }

    public boolean canRefresh() {
        return isLoading();
    }

    public boolean isLoading() {
        return isFinished();
    }

    public boolean isFinished() {
        return canLoadMore();
    }

    public boolean canLoadMore() {
        return false;
    }
}
