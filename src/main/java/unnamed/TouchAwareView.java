package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * A page that wants to see the touches of its page frame before the frame acts on them (the
 * swipe back); returning true keeps the frame from acting on the gesture.
 */
public interface TouchAwareView {

    boolean onTouch(boolean start, MotionEvent event, View targetView);
}
