/*
 * Coordinator behavior for the tab bar. It depends on any child tagged "head", and on layout or on
 * a header change it moves the tab bar by translation so its top sits at the header's visible
 * bottom, then reports the header's translation to the optional listener.
 */
package cn.fenbedex.talkmoment.home.user.behavior;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * Keeps the tab bar right under the page's header (tagged "head") and tells the listener how far
 * the header has moved (0 when open, negative while it collapses).
 */
public class WaHeaderTabViewBehavior extends CoordinatorLayout.Behavior<View> {

    private ResultCallback2<Float> scrollListener;

    public void setScrollListener(ResultCallback2<Float> listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return "head".equals(dependency.getTag());
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Normal layout runs first, so getTop is settled before the translation is computed.
        parent.onLayoutChild(child, layoutDirection);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if ("head".equals(parent.getChildAt(i).getTag())) {
                onDependentViewChanged(parent, child, parent.getChildAt(i));
            }
        }
        return true;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: a header with bottom 600 translated by -200 and a tab bar whose top is 600 give
        // -200, so the bar rises with the header.
        child.setTranslationY(dependency.getBottom() + dependency.getTranslationY() - child.getTop());
        if (scrollListener != null) {
            scrollListener.onResult(dependency.getTranslationY());
        }
        return true;
    }
}
