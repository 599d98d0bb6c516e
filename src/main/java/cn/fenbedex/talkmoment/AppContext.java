package cn.fenbedex.talkmoment;

import android.content.Context;

/**
 * The application context, for code that has no view at hand.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context get() {
        return WaApplication.appContext;
    }
}
