package cn.fenbedex.corelib.core;

/**
 * Hands back two values at once. Implementations override {@code onResult} or its other name
 * {@code onLoaded}; a call to either reaches it.
 */
public interface PairCallback<A, B> {

    default void onResult(A first, B second) {
        onLoaded(first, second);
    }

    default void onLoaded(A first, B second) {
        onResult(first, second);
    }
}
