package cn.fenbedex.corelib.core;

/**
 * Hands back two values. Implementations override {@code onResult} or {@code onCallback}; a call
 * to either reaches it.
 */
public interface BiCallback<A, B> {

    default void onResult(A first, B second) {
        onCallback(first, second);
    }

    default void onCallback(A first, B second) {
        onResult(first, second);
    }
}
