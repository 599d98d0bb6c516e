package unnamed;

import android.app.Activity;

/**
 * The status bar calls of the pages; the work is done by {@link SystemBarUtils}.
 */
public class StatusBarUtils {

    public static boolean isImmersive() {
        return SystemBarUtils.isImmersive();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        SystemBarUtils.setStatusBarColor(activity, color);
    }
}
