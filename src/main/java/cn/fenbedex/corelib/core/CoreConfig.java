package cn.fenbedex.corelib.core;

import android.content.Context;

import unnamed.SharedPrefsFactory;

/**
 * The core library's settings, given once at start-up: the package name, the context the
 * managers use ({@link BaseManager#context}), the factory of the app's preferences file, an
 * optional handler for uncaught exceptions (null keeps the system's), and whether this is a debug
 * build (debug logs are written only then). Settings reach the same preferences file through
 * SpProvider, so the factory is not kept here.
 */
public class CoreConfig {

    private static boolean debug;

    public static void init(String packageName, Context context, SharedPrefsFactory spFactory,
                            Thread.UncaughtExceptionHandler crashHandler, boolean isDebug) {
        debug = isDebug;
        BaseManager.context = context;
        if (crashHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    public static boolean isDebug() {
        return debug;
    }
}
