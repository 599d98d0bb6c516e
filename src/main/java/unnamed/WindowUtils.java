package unnamed;

import android.app.Activity;

/**
 * The window setup of the share and short-video activities; the work is done by
 * {@link SystemBarUtils}.
 */
public class WindowUtils {

    public static boolean isTranslucentSupported() {
        return SystemBarUtils.canTranslucentStatus();
    }

    public static boolean useFullscreenLayout() {
        return SystemBarUtils.canLayoutFullscreen();
    }

    /** Marks the window as drawing under the status bar and paints the bar in the given colour. */
    public static void applyStatusBar(Activity activity, int color) {
        SystemBarUtils.init();
        SystemBarUtils.setStatusBarColor(activity, color);
    }
}
