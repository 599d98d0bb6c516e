// Stand-in for the Bugtags bug-reporting SDK (com.bugtags.library): no reporting service here; it
// keeps the page in front and counts the touches it was shown, as the SDK tracks them.
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {
    private static String currentPage;
    private static int touchCount;

    public static void onResume(Activity activity) {
        currentPage = activity.getClass().getName();
    }

    public static void onPause(Activity activity) {
        if (activity.getClass().getName().equals(currentPage)) {
            currentPage = null;
        }
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchCount++;
        }
    }

    /** Class name of the resumed activity, or null while none is. */
    public static String getCurrentPage() {
        return currentPage;
    }

    public static int getTouchCount() {
        return touchCount;
    }
}
