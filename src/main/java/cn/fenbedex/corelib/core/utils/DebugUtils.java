package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells a debug build from a release build.
 */
public class DebugUtils {

    /** True when the app is built debuggable (android:debuggable). */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
