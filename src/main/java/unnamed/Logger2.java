package unnamed;

import cn.fenbedex.corelib.core.DebugLog;

/**
 * The app's debug log. It hands every line on to the core library's {@link DebugLog}, and writes
 * nothing unless enabled (AppInitializer enables it in debug builds).
 */
public class Logger2 {

    private static final String TAG = "talkmoment";

    private static volatile boolean enabled = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (enabled) {
            DebugLog.log(tag, message);
        }
    }

    public static void d(String message) {
        debug(message);
    }

    public static void print(String message) {
        log(message);
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        log(tag, message);
    }

    public static void info(String tag, String message) {
        log(tag, message);
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        log(tag, message);
    }
}
