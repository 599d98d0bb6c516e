package cn.fenbedex.corelib.core;

/**
 * Releases what the core library holds of the finishing activity: the activity in front, and
 * the managers' context, which falls back to the application context.
 */
public class CoreLib {

    public static void release() {
        ContextHolder.currentActivity = null;
        BaseManager.context = ContextHolder.appContext;
    }
}
