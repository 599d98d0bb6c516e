package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen page. It can turn the status bar's icons dark, for pages with a light top, or
 * light again.
 */
public class PageView extends FrameLayout {

    public PageView(Context context) {
        super(context);
    }

    /** Dark status bar icons when true, light ones when false. */
    public void setIphoneStatusBarDark(boolean dark) {
        if (!(getContext() instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = ((Activity) getContext()).getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
