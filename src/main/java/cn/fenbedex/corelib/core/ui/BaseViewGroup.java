/*
 * Sizes the group to the size its parent offers and stacks each non-gone child exactly over the
 * padded inner area. All children share the same top-left corner, so later children cover earlier
 * ones.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the view groups built in code. Unless a subclass measures and places its children
 * itself, every child fills the group inside its padding.
 */
public class BaseViewGroup extends ViewGroup {

    public BaseViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of each spec is read, whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // E.g. 1080 px wide with 16 px padding on each side leaves 1048 px per child;
        // measureExactly clamps a negative result to 0.
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewLayoutUtils.measureExactly(child, innerWidth, innerHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Every child goes to the same padding corner at its measured size, which
                // onMeasure set to the inner area.
                ViewLayoutUtils.layout(child, getPaddingLeft(), getPaddingTop());
            }
        }
    }
}
