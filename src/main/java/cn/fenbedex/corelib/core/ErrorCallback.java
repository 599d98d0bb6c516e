package cn.fenbedex.corelib.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reports the end of an operation: a null exception means it succeeded. Callers use four names
 * for the one report; an implementation overrides the name it uses and every call reaches it.
 * A report to an implementation that overrides none of them ends there.
 */
public interface ErrorCallback {

    default void onResult(Exception e) {
        forward(this, e);
    }

    default void onComplete(Exception e) {
        forward(this, e);
    }

    default void onError(Exception e) {
        forward(this, e);
    }

    default void call(Exception e) {
        forward(this, e);
    }

    /** Hands a report made under a name the callback left alone to the first name it overrides. */
    static void forward(ErrorCallback callback, Exception e) {
        for (String name : new String[]{"onResult", "onComplete", "onError", "call"}) {
            try {
                Method method = callback.getClass().getMethod(name, Exception.class);
                if (method.getDeclaringClass() != ErrorCallback.class) {
                    method.setAccessible(true);
                    method.invoke(callback, e);
                    return;
                }
            } catch (InvocationTargetException thrown) {
                Throwable cause = thrown.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw (Error) cause;
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
