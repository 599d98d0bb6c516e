package cn.fenbedex.corelib.core;

/**
 * Hands back the result of an operation. Callers grew two forms: the result alone, and the
 * error with the result. An implementation overrides the form it uses; a call in the other form
 * reaches it (the single form passes a null error, the pair form drops the error).
 */
public interface ResultCallback<T> {

    default void onResult(T result) {
        onResult(null, result);
    }

    default void onResult(Exception e, T result) {
        onResult(result);
    }
}
