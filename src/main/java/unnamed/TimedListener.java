package unnamed;

import java.util.ArrayList;

/**
 * Hears a TimedListLoader: the whole sorted list after a load, and each item added later.
 * isVisible tells the loader whether new items count as read at once; a listener answers it as
 * isVisible or as isActive.
 */
public interface TimedListener<M> {

    default boolean isVisible() {
        return isActive();
    }

    default boolean isActive() {
        return false;
    }

    default void onItemsChanged(ArrayList<M> items) {
        onItemsLoaded(items);
    }

    default void onItemsLoaded(ArrayList<M> items) {
    }

    default void onItemAdded(M item) {
    }
}
