package cn.fenbedex.corelib.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the application context and the activity in front for the classes that extend it.
 * {@link #init} sets both and puts the activity on the {@link ActivityStack}.
 */
public class ContextHolder {

    public static Context appContext;
    public static Activity currentActivity;

    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
        currentActivity = activity;
        ActivityStack.add(activity);
    }
}
