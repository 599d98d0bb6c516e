package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * A paged list source. Each load asks the PageLoader for the page at the current cursor and hands
 * the page (null on failure) to the listeners. After a page the cursor moves on:
 * <ul>
 * <li>by one page when pages are counted (pagingEnabled, or getPageEnd() above 0);</li>
 * <li>else to the sort value of the page's last Item (time cursors, either direction);</li>
 * <li>else by the number of items (nextCursor may be overridden for offsets).</li>
 * </ul>
 * The first cursor is getStartCursor() (1 unless a subclass says otherwise). A provider in
 * refreshMode, or one that isLatest(), starts from the first cursor on every load. One load runs
 * at a time; load calls made meanwhile, or after an empty page (unless endsAtEmptyPage() says
 * no) or setNoMoreData(true), are ignored until a reset.
 */
public class DataProvider<M> implements DataListener.Source<M> {

    /** Every load starts from the first cursor again (the newest items). */
    protected boolean refreshMode;
    /** The cursor counts pages. */
    protected boolean pagingEnabled;
    /** Number of items delivered before the page being handled. */
    protected long pageOffset;
    /** True while a load that continues after an earlier page runs. */
    protected boolean loadingMore;

    private PageLoader<M> loader;
    private final ArrayList<DataListener.Listener<M>> listeners = new ArrayList<>();
    private long cursor;
    private boolean cursorSet;
    private long startId;
    private boolean startIdSet;
    private boolean noMoreData;
    private boolean loading;
    private int generation;

    // ---- hooks

    /** The first cursor; subclasses override one of these names. */
    protected long getStartCursor() {
        return getInitialCursor();
    }

    protected long getInitialCursor() {
        return getStartIndex();
    }

    protected long getStartIndex() {
        return getStartValue();
    }

    protected long getStartValue() {
        return 1;
    }

    /** The last page number when pages are counted; 0 when the cursor follows the items. */
    protected long getPageEnd() {
        return getMaxCount();
    }

    protected long getMaxCount() {
        return getDefaultOrder();
    }

    protected long getDefaultOrder() {
        return 0;
    }

    protected boolean isLatest() {
        return false;
    }

    /** Whether an empty page ends the list; one that learns its end from the server says no. */
    protected boolean endsAtEmptyPage() {
        return true;
    }

    /** The cursor after a non-empty page. */
    protected long nextCursor(long current, ArrayList<M> page) {
        if (pagingEnabled || getPageEnd() > 0) {
            return current + 1;
        }
        Object last = page.get(page.size() - 1);
        if (last instanceof Item) {
            return ((Item) last).getSortValue();
        }
        return current + page.size();
    }

    /** Called with every page that arrived; subclasses may adjust the items, then call super. */
    protected void onDataLoaded(ArrayList<Item> page) {
        onNewData(page);
    }

    protected void onNewData(ArrayList<Item> page) {
        onItemsLoaded(page);
    }

    @SuppressWarnings("unchecked")
    protected void onItemsLoaded(ArrayList<Item> data) {
        ArrayList<M> page = (ArrayList<M>) (ArrayList<?>) data;
        if (!page.isEmpty()) {
            cursor = nextCursor(currentCursor(), page);
            cursorSet = true;
            if ((pagingEnabled || getPageEnd() > 0) && cursor > getPageEnd()) {
                noMoreData = true;
            }
        } else if (endsAtEmptyPage()) {
            // An empty page is the end of the list: later loads wait for a reset.
            noMoreData = true;
        }
        pageOffset += page.size();
        for (DataListener.Listener<M> listener : new ArrayList<>(listeners)) {
            listener.onDataLoaded(page);
            listener.onStateChanged(false, page.isEmpty());
        }
        onLoaded(data);
    }

    /** Called after the listeners got a page. */
    protected void onLoaded(ArrayList<Item> page) {
    }

    // ---- loader and listeners

    public void setLoader(PageLoader<M> loader) {
        this.loader = loader;
    }

    public void setPageLoader(PageLoader<M> loader) {
        setLoader(loader);
    }

    public void setFetcher(PageLoader<M> loader) {
        setLoader(loader);
    }

    public void setDataListener(DataListener<M> loader) {
        setLoader(loader.asPageLoader());
    }

    /** Makes listener the only listener. */
    public void setListener(DataListener.Listener<M> listener) {
        listeners.clear();
        addListener(listener);
    }

    public void setLoadCallback(DataListener.Listener<M> listener) {
        setListener(listener);
    }

    public void setDataListener(DataListener.Listener<M> listener) {
        setListener(listener);
    }

    @Override
    public void addListener(DataListener.Listener<M> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(DataListener.Listener<M> listener) {
        listeners.remove(listener);
    }

    // ---- cursor and state

    private long currentCursor() {
        if (cursorSet) return cursor;
        return startIdSet ? startId : getStartCursor();
    }

    public void setCursor(long cursor) {
        this.cursor = cursor;
        cursorSet = true;
    }

    /** Sets the first cursor (and the current one). */
    public void setStartId(long startId) {
        this.startId = startId;
        startIdSet = true;
        setCursor(startId);
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    public void setNoMore(boolean noMore) {
        setNoMoreData(noMore);
    }

    public boolean isIdle() {
        return !loading;
    }

    /** Drops the running load, if any: its page will not be delivered. */
    public void cancel() {
        generation++;
        loading = false;
    }

    /** Back to the first cursor, with paging open again. */
    public void resetState() {
        cancel();
        cursorSet = false;
        noMoreData = false;
        pageOffset = 0;
    }

    @Override
    public void reset() {
        resetState();
    }

    public void resetPage() {
        resetState();
    }

    public void clear() {
        resetState();
    }

    /** Cancels loading and forgets the listeners. */
    public void release() {
        cancel();
        listeners.clear();
    }

    // ---- loading

    /** Loads the page at the current cursor (the first one in refresh mode). */
    public void load() {
        if (loading || loader == null) {
            return;
        }
        if (refreshMode || isLatest()) {
            resetState();
        } else if (noMoreData) {
            return;
        }
        final long at = currentCursor();
        final int current = ++generation;
        loading = true;
        loadingMore = cursorSet && at != (startIdSet ? startId : getStartCursor());
        for (DataListener.Listener<M> listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(true, false);
        }
        // Raw, because loaders hand over any kind of list.
        @SuppressWarnings({"rawtypes", "unchecked"})
        ResultCallback2<ArrayList<M>> callback = (ResultCallback2) new ResultCallback2<Object>() {
            @Override
            public void onResult(Object result) {
                if (current != generation || !loading) {
                    return;
                }
                loading = false;
                onPage(result);
            }
        };
        if (loader.useCache() && loader.loadCache(at, callback)) {
            return;
        }
        loader.load(at, callback);
    }

    @SuppressWarnings("unchecked")
    private void onPage(Object result) {
        if (result == null) {
            for (DataListener.Listener<M> listener : new ArrayList<>(listeners)) {
                listener.onDataLoaded(null);
                listener.onStateChanged(false, false);
            }
            return;
        }
        ArrayList<Item> page = result instanceof ArrayList
                ? (ArrayList<Item>) result : new ArrayList<Item>((Collection<Item>) result);
        onDataLoaded(page);
    }

    @Override
    public void loadNext() {
        load();
    }

    public void loadNextPage() {
        load();
    }

    public void loadMore() {
        load();
    }

    public void loadPage() {
        load();
    }

    /** Starts again from the first cursor. */
    public void reload() {
        resetState();
        load();
    }

    public void refresh() {
        reload();
    }

    /** Hands one item that arrived outside paging (such as a live message) to the listeners. */
    public void addMessage(M item) {
        for (DataListener.Listener<M> listener : new ArrayList<>(listeners)) {
            listener.onItemChanged(item);
        }
    }
}
