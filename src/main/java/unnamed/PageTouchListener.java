package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sees every touch event of a page before its children do.
 */
public interface PageTouchListener {

    boolean onTouch(View view, MotionEvent event);
}
