package unnamed;

/**
 * A fling animator over the platform scroller of the running version: ScrollerCompatBase (plain
 * Scroller), ScrollerCompatGingerbread (OverScroller) and ScrollerCompatIcs.
 */
public abstract class ScrollerCompat {

    /** Moves the animation on one step; true while it still runs. */
    public abstract boolean advance();

    public abstract void fling(int fromX, int fromY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
                               int rangeX, int rangeY);

    public abstract void forceFinish(boolean immediate);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
