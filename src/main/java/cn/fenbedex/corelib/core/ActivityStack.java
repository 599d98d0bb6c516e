package cn.fenbedex.corelib.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's started activities, oldest first. Removing the activity in front hands the front to
 * the one below it (or to none).
 */
public class ActivityStack {

    private static final List<Activity> activities = new ArrayList<>();

    static synchronized void add(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public static synchronized void remove(Activity activity) {
        activities.remove(activity);
        if (ContextHolder.currentActivity == activity) {
            ContextHolder.currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }
}
