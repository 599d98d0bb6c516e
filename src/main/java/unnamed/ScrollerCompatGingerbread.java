/*
 * Adapts OverScroller to the ScrollerCompat API, so flings can run past their bounds by the given
 * overscroll ranges. Calls pass through to the one OverScroller created in the constructor. The
 * protected field lets subclasses reuse it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class ScrollerCompatGingerbread extends ScrollerCompat {

    protected final OverScroller scroller;
    /**
     * When set, the next advance runs one extra computeScrollOffset step before the real one, then
     * clears the flag.
     */
    private boolean needsFlush = false;

    public ScrollerCompatGingerbread(Context context) {
        super();
        scroller = new OverScroller(context);
    }

    @Override public boolean advance() {
        if (needsFlush) {
            scroller.computeScrollOffset();
            needsFlush = false;
        }
        // Returns true while the fling is still running; getCurrX and getCurrY read the positions
        // updated here.
        return scroller.computeScrollOffset();
    }

    @Override public void fling(int fromX, int fromY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
                                int rangeX, int rangeY) {
        // Unlike the plain Scroller version, the overscroll ranges are passed through.
        scroller.fling(fromX, fromY, velocityX, velocityY, minX, maxX, minY, maxY, rangeX, rangeY);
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
