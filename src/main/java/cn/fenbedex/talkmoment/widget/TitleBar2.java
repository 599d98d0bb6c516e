/*
 * Lays out a page title bar by placing each child by hand rather than through FrameLayout gravity.
 * In drawing order, the constructor adds a full-height background, a status bar strip, a title
 * strip, the bottom line and a hidden shadow, then the back button, the title and a hidden right
 * action. The setters change these views and request layout where sizes change. onMeasure sizes
 * the children from the status bar inset and the action bar height, and onLayout puts them at
 * fixed offsets.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;

import unnamed.IconButton;
import unnamed.LayoutUtil;

/**
 * A page's title bar under the status bar: a back button on the left, the title, and an optional
 * action on the right, over a background whose opacity can fade, with a bottom line and an
 * optional shadow below. Back goes back a page unless a back action is set.
 */
public class TitleBar2 extends FrameLayout {

    private final View backView;
    private final View statusBarView;
    private final View titleBackView;
    protected final View divider;
    private final View shadowView;
    protected final IconButton backButton;
    private final TextView titleView;
    private final TextView actionButton;

    /**
     * This is the height of the row below the status bar that holds the buttons and title; the
     * back button is measured as a square of this side.
     */
    private final int contentHeight;
    private final int shadowHeight;
    private boolean shadowEnabled = false;
    private int titleGravity = Gravity.CENTER_HORIZONTAL;
    private int titlePaddingRight;
    /**
     * When set, this task replaces going back a page; setting it to null restores going back.
     */
    private DelayedTask backAction;
    private DelayedTask action;

    public TitleBar2(Context context) {
        super(context);
        contentHeight = ViewLayoutUtils.getActionBarHeight(context);
        shadowHeight = LayoutUtil.dp(4);

        backView = new View(context);
        backView.setBackgroundColor(Color.WHITE);
        addView(backView);

        // This strip has no colour until setStatusBarBackgroundColor, so the white backView shows
        // through it.
        statusBarView = new View(context);
        addView(statusBarView);

        titleBackView = new View(context);
        addView(titleBackView);

        divider = new View(context);
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);

        shadowView = new View(context);
        shadowView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x1A000000, 0x00000000}));
        // The shadow stays GONE, and adds no height, until setEnableShadow(true).
        shadowView.setVisibility(GONE);
        addView(shadowView);

        backButton = new IconButton(context);
        backButton.setImageResource(R.drawable.back_btn);
        backButton.setIconSize(24);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backAction != null) {
                    backAction.run();
                } else {
                    AppController.getInstance().goBack();
                }
            }
        });
        addView(backButton);

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(0xFF424242);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.getPaint().setFakeBoldText(true);
        addView(titleView);

        actionButton = new TextView(context);
        actionButton.setTextSize(15);
        actionButton.setTextColor(0xFFFF7A00);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(LayoutUtil.dp(16), 0, LayoutUtil.dp(16), 0);
        // Stays hidden until an action setter shows it. While no task is set, clicks on it do
        // nothing.
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.run();
                }
            }
        });
        addView(actionButton);
    }

    /** The bar's height: the status bar inset and the content under it, without the shadow. */
    public int getTitleBarHeight() {
        return LayoutUtil.statusBarHeight() + contentHeight;
    }

    public int getShadowHeight() {
        // Shadow height is counted only while the shadow is enabled. For example, a 24px inset,
        // 56px content and a 12px shadow give 80px without it and 92px with it.
        return shadowEnabled ? shadowHeight : 0;
    }

    public void setEnableShadow(boolean enabled) {
        shadowEnabled = enabled;
        shadowView.setVisibility(enabled ? VISIBLE : GONE);
        // Layout is requested because the shadow changes the bar's measured height.
        requestLayout();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /** Gravity.CENTER_HORIZONTAL centres the title; anything else puts it after the back button. */
    public void setTitleGravity(int gravity) {
        titleGravity = gravity;
        requestLayout();
    }

    /** Room kept free right of the title, for views a subclass adds there. */
    public void setTitlePaddingRight(int padding) {
        titlePaddingRight = padding;
        requestLayout();
    }

    public void setBackAction(DelayedTask task) {
        backAction = task;
    }

    public void setBackDrawable(int resId) {
        backButton.setImageResource(resId);
    }

    /** A white back arrow for dark or see-through bars. */
    public void setWhiteBackArrow(boolean white) {
        if (white) {
            backButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else {
            backButton.clearColorFilter();
        }
    }

    public void setAction(DelayedTask task) {
        action = task;
        // Setting the task also shows the button, even if it has no text or icon yet.
        actionButton.setVisibility(VISIBLE);
    }

    public void setActionText(String text) {
        actionButton.setText(text);
        // Clears any icon left by setActionDrawable or setActionIcon, so only the text shows.
        actionButton.setCompoundDrawables(null, null, null, null);
        actionButton.setVisibility(VISIBLE);
    }

    public void setActionTextColor(int color) {
        actionButton.setTextColor(color);
    }

    public void setActionDrawable(int resId) {
        // Clears the text so only the icon shows. The icon keeps its intrinsic bounds, unlike the
        // drawable passed to setActionIcon.
        actionButton.setText("");
        actionButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        actionButton.setVisibility(VISIBLE);
    }

    /** An icon (with its bounds set) before the text. */
    public void setActionIcon(Drawable drawable, String text) {
        actionButton.setText(text);
        actionButton.setCompoundDrawablePadding(LayoutUtil.dp(4));
        actionButton.setCompoundDrawables(drawable, null, null, null);
        actionButton.setVisibility(VISIBLE);
    }

    public View getActionButton() {
        return actionButton;
    }

    /** The colour behind the whole bar, status bar included; setBgAlpha fades it. */
    public void setAllBackViewColor(int color) {
        backView.setBackgroundColor(color);
    }

    /** Opacity of the bar's background and line, 0 to 1. */
    public void setBgAlpha(float alpha) {
        // Only the background, line and shadow fade. The status bar and title strips, the buttons
        // and the title keep full opacity, so at 0 the controls show over whatever is behind the
        // bar.
        backView.setAlpha(alpha);
        divider.setAlpha(alpha);
        shadowView.setAlpha(alpha);
    }

    public void setStatusBarBackgroundColor(int color) {
        statusBarView.setBackgroundColor(color);
    }

    public void setTitleBackgroudColor(int color) {
        titleBackView.setBackgroundColor(color);
    }

    public void setLineColor(int color) {
        divider.setBackgroundColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = getTitleBarHeight();
        int inset = LayoutUtil.statusBarHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each visible child is first measured with unspecified specs. The calls below
                // then measure each child again at its size in the bar.
                child.measure(0, 0);
            }
        }
        ViewLayoutUtils.measureView(backView, width, barHeight);
        ViewLayoutUtils.measureView(statusBarView, width, inset);
        ViewLayoutUtils.measureView(titleBackView, width, contentHeight);
        ViewLayoutUtils.measureView(divider, width, 1);
        ViewLayoutUtils.measureView(shadowView, width, shadowHeight);
        ViewLayoutUtils.measureView(backButton, contentHeight, contentHeight);
        // The action can take at most a third of the width, at exactly the content height. On a
        // 1080px bar, for example, it is at most 360px wide.
        actionButton.measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

        // side is the width reserved at each end: the square back button, or the visible action if
        // it is wider. A centred title loses both sides, so it stays centred; a left-aligned one
        // loses only the back button and the right side. For example, with width 1080, content 168
        // and action 240, a centred title gets 600 and a left-aligned one 672, both less
        // titlePaddingRight.
        int side = Math.max(contentHeight, actionButton.getVisibility() == GONE ? 0 : actionButton.getMeasuredWidth());
        int titleWidth = titleGravity == Gravity.CENTER_HORIZONTAL
                ? width - 2 * side - titlePaddingRight
                : width - contentHeight - side - titlePaddingRight;
        // A negative width is clamped to 0. AT_MOST lets a short title keep its own text width,
        // and a long one ellipsizes at the end.
        titleView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, titleWidth), MeasureSpec.AT_MOST), 0);

        // The shadow hangs below the bar, so it adds to the measured height only while it is
        // enabled.
        setMeasuredDimension(width, barHeight + getShadowHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int inset = LayoutUtil.statusBarHeight();
        int barHeight = getTitleBarHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is first placed at the top-left corner. backView stays there and covers
            // the whole bar; the calls below move the others.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        LayoutUtil.layoutView(statusBarView, 0, 0);
        LayoutUtil.layoutView(titleBackView, 0, inset);
        // The line is the bar's last pixel row, and the shadow starts just below it.
        LayoutUtil.layoutView(divider, 0, barHeight - 1);
        LayoutUtil.layoutView(shadowView, 0, barHeight);
        LayoutUtil.layoutView(backButton, 0, inset);
        LayoutUtil.layoutView(actionButton, width - actionButton.getMeasuredWidth(), inset);

        int titleX = titleGravity == Gravity.CENTER_HORIZONTAL
                ? (width - titleView.getMeasuredWidth()) / 2
                : backButton.getRight();
        LayoutUtil.layoutView(titleView, titleX, inset + (contentHeight - titleView.getMeasuredHeight()) / 2);
    }
}
