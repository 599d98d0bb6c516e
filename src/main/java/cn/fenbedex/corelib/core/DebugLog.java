/*
 * Writes debug messages to logcat only when CoreConfig.isDebug() is true; nothing is written
 * otherwise. The overloads without a tag use "corelib". info and error check the flag themselves
 * and always use that tag.
 */
package cn.fenbedex.corelib.core;

import android.util.Log;

/**
 * The core library's debug log: writes to logcat only in debug builds
 * ({@link CoreConfig#isDebug}).
 */
public class DebugLog {

    private static final String TAG = "corelib";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (CoreConfig.isDebug()) {
            // String.valueOf makes a null message print as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logWithTag(String tag, String message) {
        log(tag, message);
    }

    public static void debug(String message) {
        log(TAG, message);
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }

    public static void info(String message) {
        if (CoreConfig.isDebug()) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        if (CoreConfig.isDebug()) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
