package cn.fenbedex.corelib.core;

/**
 * A {@link ResultCallback2} whose data also arrives under the name {@code onData}. An
 * implementation overrides onData or one of the onResult forms; every call reaches it.
 */
public interface DataCallback<T> extends ResultCallback2<T> {

    default void onData(T data) {
        onResult(data);
    }

    @Override
    default void onResult(Exception e, T result) {
        onData(result);
    }
}
