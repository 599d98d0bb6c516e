package unnamed;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * The three steps of a PageLoader under the names FansGroupSearchList gives them (canLoad:
 * whether to try the cache first; onLoadCache; onLoad), and the holder of the listener types of
 * DataProvider.
 */
public abstract class DataListener<M> {

    public abstract boolean canLoad();

    public abstract boolean onLoadCache(long cursor, ResultCallback2<ArrayList<M>> callback);

    public abstract void onLoad(long cursor, ResultCallback2<ArrayList<M>> callback);

    /** This loader as the PageLoader a DataProvider runs. */
    PageLoader<M> asPageLoader() {
        return new PageLoader<M>() {
            @Override
            public boolean useCache() {
                return canLoad();
            }

            @Override
            public boolean loadCache(long cursor, ResultCallback2<ArrayList<M>> callback) {
                return onLoadCache(cursor, callback);
            }

            @Override
            public void load(long cursor, ResultCallback2<ArrayList<M>> callback) {
                onLoad(cursor, callback);
            }
        };
    }

    /**
     * Hears a DataProvider: a loaded page (null when the load failed), a single item (such as a
     * live message), and the load state (loading, empty page). Listeners implement these under
     * several names; each name hands on to the next one of the same event, so overriding any one
     * of them is enough.
     */
    public interface Listener<M> {
        default void onDataLoaded(ArrayList<M> list) {
            onLoaded(list);
        }

        default void onLoaded(ArrayList<M> list) {
            onDataAdded(list);
        }

        default void onDataAdded(ArrayList<M> list) {
            onListLoaded(list);
        }

        default void onListLoaded(ArrayList<M> list) {
        }

        default void onItemChanged(M item) {
            onExtra(item);
        }

        default void onExtra(M item) {
            onMessage(item);
        }

        default void onMessage(M item) {
            onResult(item);
        }

        default void onResult(M item) {
            onUpdate(item);
        }

        default void onUpdate(M item) {
            onDataReceived(item);
        }

        default void onDataReceived(M item) {
            onItemLoaded(item);
        }

        default void onItemLoaded(M item) {
            onDataChanged(item);
        }

        default void onDataChanged(M item) {
        }

        default void onStateChanged(boolean loading, boolean empty) {
            onRefreshStateChanged(loading, empty);
        }

        default void onRefreshStateChanged(boolean loading, boolean empty) {
            onStatusChanged(loading, empty);
        }

        default void onStatusChanged(boolean loading, boolean empty) {
            onLoadStateChanged(loading, empty);
        }

        default void onLoadStateChanged(boolean loading, boolean empty) {
        }
    }

    public interface Callback<M> extends Listener<M> {
    }

    public interface LoadCallback<M> extends Listener<M> {
    }

    /** A Listener that ignores what it is not overridden for. */
    public static class Adapter<M> implements Listener<M> {
    }

    /** What a paged list offers its views. */
    public interface Source<M> {
        void reset();

        void loadNext();

        void addListener(Listener<M> listener);

        void removeListener(Listener<M> listener);
    }
}
