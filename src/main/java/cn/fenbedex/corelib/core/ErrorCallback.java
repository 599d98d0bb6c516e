package cn.fenbedex.corelib.core;

/**
 * Reports the end of an operation: a null exception means it succeeded. Callers use four names
 * for the one report; an implementation overrides the name it uses and every call reaches it.
 */
public interface ErrorCallback {

    default void onResult(Exception e) {
        onComplete(e);
    }

    default void onComplete(Exception e) {
        onError(e);
    }

    default void onError(Exception e) {
        call(e);
    }

    default void call(Exception e) {
        onResult(e);
    }
}
