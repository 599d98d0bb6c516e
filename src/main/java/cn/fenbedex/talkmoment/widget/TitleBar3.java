/*
 * Builds a title bar with a back button on the left and a caller-supplied title view beside it,
 * sized to the action bar height plus the status bar height. The constructor reads both heights
 * before any measuring, and onLayout shifts every child down by topInset so the content sits below
 * the status bar. Pressing back pops the current page through AppController and then asks it to
 * reload the page.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;

import unnamed.IconButton;
import unnamed.LayoutUtil;

public class TitleBar3 extends FrameLayout implements View.OnClickListener {
    protected int barHeight;
    private View titleView;
    private IconButton backButton;
    private int contentHeight;
    public int topInset;

    public TitleBar3(Context context, View titleView) {
        super(context);

        // Side length of the square back button, 56dp, independent of contentHeight.
        barHeight = ViewLayoutUtils.dpToPx(context, 56);

        initDimensions(getContext());

        backButton = new IconButton(context);
        backButton.setImageResource(R.drawable.back_btn);
        backButton.setIconSize(24);
        backButton.setOnClickListener(this);
        addView(backButton);

        setTitle(titleView);


    }

    private void initDimensions(Context context) {
        this.contentHeight = ViewLayoutUtils.getActionBarHeight(context);
        refreshTopInset();
    }

    /**
     * A null view is ignored and keeps the current title; otherwise the old title view is removed
     * first, so at most one title view is ever a child.
     */
    public void setTitle(View titleView2) {
        if (titleView2 == null) {
            return;
        }
        if (this.titleView != null) {
            removeView(this.titleView);
        }
        this.titleView = titleView2;
        addView(this.titleView);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            AppController.getInstance().popPage();
            AppController.getInstance().reloadPage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = this.contentHeight + this.topInset;

        ViewLayoutUtils.measureView(backButton, barHeight, barHeight);

        if (titleView != null) {
            titleView.measure(0, 0);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are centered in the content band below the inset: with contentHeight 56, a 40px
        // title and topInset 24, the title's top is 8 + 24 = 32.
        LayoutUtil.layoutView(backButton, 0, (contentHeight - backButton.getMeasuredHeight()) / 2 + topInset);

        if (titleView != null) {
            LayoutUtil.layoutView(titleView, backButton.getRight(), (contentHeight - titleView.getMeasuredHeight()) / 2 + topInset);
        }
    }

    /**
     * Call again whenever the status bar height may have changed; requestLayout makes the new
     * inset take effect in the next measure and layout.
     */
    public void refreshTopInset() {
        this.topInset = LayoutUtil.statusBarHeight();
        requestLayout();
    }
}
