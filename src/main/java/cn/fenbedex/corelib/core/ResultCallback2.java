package cn.fenbedex.corelib.core;

/**
 * A {@link ResultCallback} whose users implement and call the single form {@code onResult(T)}.
 */
public interface ResultCallback2<T> extends ResultCallback<T> {
}
