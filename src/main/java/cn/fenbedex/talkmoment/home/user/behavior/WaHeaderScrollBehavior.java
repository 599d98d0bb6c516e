package cn.fenbedex.talkmoment.home.user.behavior;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

import unnamed.LayoutUtil;

/**
 * Collapses a page's header (the view tagged "head") as the list under it scrolls up, until only
 * the status bar and title bar height of it shows, and opens it again when the list is pulled
 * down past its top. The header moves by translation; the views below follow it.
 */
public class WaHeaderScrollBehavior extends CoordinatorLayout.Behavior<View> {

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, View child, View directTargetChild,
                                       View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy,
                                  int[] consumed, int type) {
        // Scrolling up first collapses the header, then the list scrolls.
        if (dy > 0) {
            consumed[1] = scrollBy(child, dy);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed,
                               int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // What the list cannot scroll down any more opens the header.
        if (dyUnconsumed < 0) {
            scrollBy(child, dyUnconsumed);
        }
    }

    /** Moves the header up by dy (down for a negative dy) within its range; returns what it used. */
    private int scrollBy(View header, int dy) {
        float old = header.getTranslationY();
        float min = -Math.max(0, header.getHeight() - LayoutUtil.getStatusBarHeight() - LayoutUtil.getTitleBarHeight());
        float now = Math.max(min, Math.min(0, old - dy));
        header.setTranslationY(now);
        return Math.round(old - now);
    }
}
