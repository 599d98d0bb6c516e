/*
 * Measures a bar whose height is the top inset plus one square back button, and pins that button
 * at the left edge just below the inset. Tapping the button asks AppController to go back. Only
 * the back button is measured and placed here, so a subclass that adds its own children must
 * measure and lay them out itself.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;

import unnamed.IconButton;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

/**
 * Transparent title bar laid over a detail page: a back button below the status bar inset.
 * Subclasses add their buttons on the right.
 */
public class DetailTitleBar extends ViewGroup {

    /**
     * Protected so that subclasses can reach the button, for example to restyle it or to place
     * their views beside it.
     */
    protected final IconButton backButton;

    public DetailTitleBar(Context context) {
        super(context);
        backButton = new IconButton(context);
        backButton.setIconSize(24);
        backButton.setImageResource(R.drawable.ic_back);
        backButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppController.getInstance().goBack();
            }
        });
        addView(backButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scaled 48 is used both as the button's side and as the bar's height below the inset,
        // so the two always match.
        int buttonSize = LayoutUtil.scaleSize(48);
        LayoutUtil.measureSquare(backButton, buttonSize);
        // Width takes the parent's size whatever the mode, and heightMeasureSpec is ignored.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), LayoutUtil.getTopInset() + buttonSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The button starts at x 0 and sits right under the inset, which is the same offset that
        // onMeasure added to the height.
        LayoutUtil.layoutAt(backButton, 0, LayoutUtil.getTopInset());
    }
}
