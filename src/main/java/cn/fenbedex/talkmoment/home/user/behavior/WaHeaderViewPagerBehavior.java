/*
 * Coordinator behavior that positions its child by translation below the first child tagged
 * "head". It adds the height of the first child tagged "tab", unless that tab is the child itself,
 * and reruns on every header change and once after layout.
 */
package cn.fenbedex.talkmoment.home.user.behavior;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * Keeps a view right under the page's header (tagged "head") and, when the page has one, under
 * its tab bar (tagged "tab"), following the header as it collapses.
 */
public class WaHeaderViewPagerBehavior extends CoordinatorLayout.Behavior<View> {

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return "head".equals(dependency.getTag());
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        View header = findTagged(parent, "head");
        if (header != null) {
            onDependentViewChanged(parent, child, header);
        }
        return true;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        View tab = findTagged(parent, "tab");
        int tabHeight = tab == null || tab == child ? 0 : tab.getHeight();
        // Example: a header with bottom 500 translated by -100, a tab 120 high and a child top of
        // 0 give 520.
        float y = dependency.getBottom() + dependency.getTranslationY() + tabHeight - child.getTop();
        // Returning false when nothing moved tells the coordinator that the child's position is
        // unchanged.
        if (child.getTranslationY() == y) {
            return false;
        }
        child.setTranslationY(y);
        return true;
    }

    /**
     * Returns the first child with the tag, or null when no child has it.
     */
    private static View findTagged(CoordinatorLayout parent, String tag) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (tag.equals(parent.getChildAt(i).getTag())) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }
}
