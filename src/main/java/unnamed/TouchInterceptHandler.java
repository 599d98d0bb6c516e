package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * A {@link TouchAwareView} that answers under the name onInterceptTouch: true means the page
 * handles the gesture itself, so its frame does not.
 */
public interface TouchInterceptHandler extends TouchAwareView {

    boolean onInterceptTouch(boolean onTouch, MotionEvent event, View child);

    @Override
    default boolean onTouch(boolean start, MotionEvent event, View targetView) {
        return onInterceptTouch(start, event, targetView);
    }
}
