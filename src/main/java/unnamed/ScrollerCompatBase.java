/*
 * Adapts android.widget.Scroller to the ScrollerCompat API. Each call passes straight through to
 * one Scroller created in the constructor.
 */
package unnamed;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerCompatBase extends ScrollerCompat {

    private final Scroller scroller;

    public ScrollerCompatBase(Context context) {
        super();
        scroller = new Scroller(context);
    }

    @Override public boolean advance() {
        // Returns true while the animation is still running and updates the current position read
        // by getCurrX and getCurrY.
        return scroller.computeScrollOffset();
    }

    @Override public void fling(int fromX, int fromY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
                                int rangeX, int rangeY) {
        // Scroller has no overscroll, so rangeX and rangeY are dropped.
        scroller.fling(fromX, fromY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override public void forceFinish(boolean immediate) {
        scroller.forceFinished(immediate);
    }

    @Override public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override public int getCurrY() {
        return scroller.getCurrY();
    }
}
