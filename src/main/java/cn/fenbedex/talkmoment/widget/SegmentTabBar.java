/*
 * Draws a row of equal-width text tabs with a small sliding indicator under the chosen tab and a
 * one-pixel divider along the bottom. The constructor builds one SegmentTabItem per title, then
 * adds the indicator and the divider as the last two children. A tap on a tab, or a call to
 * selectItem or setCurrentIndex, marks that tab selected through setTextColor and moves the
 * indicator. onLayout turns the shared float indicatorOffset, counted in tab widths, into pixels.
 * Each tab reads the enclosing fields textColor, indicatorColor, animating and selectedIndex
 * directly.
 */
package cn.fenbedex.talkmoment.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.UnreadBadgeView;

import java.util.ArrayList;
import java.util.List;

import unnamed.LayoutUtil;

/**
 * 滑动到另外一个tab的组件
 */

public class SegmentTabBar extends ViewGroup {
    /**
     * Tabs in title order; a tab's position in this list equals the index it was given, which
     * selection and callbacks rely on.
     */
    private ArrayList<SegmentTabItem> item;
    private int itemWidth;
    private View indicatorView;
    private Drawable indicatorDrawable;
    private View dividerView;
    private int indicatorHeight;
    private int indicatorWidth;
    private int targetIndex;
    /**
     * True from the start of moveIndicator until the indicator settles on a tab; taps on tabs are
     * ignored while it is set.
     */
    private boolean animating;
    /**
     * Changes only once the indicator reaches its tab, so during an animation it still holds the
     * previous tab.
     */
    private int selectedIndex;
    /**
     * Indicator position in tabs, not pixels: 0 is under the first tab and 1.5 is halfway between
     * the second and third. It is fractional only while an animation runs.
     */
    private float indicatorOffset = 0;
    private OnTabSelectedListener listener;
    /**
     * Set only when the first tab got the initial red label; setFirstText does nothing while this
     * is null.
     */
    private SegmentTabItem firstItem;
    private int textColor = Color.WHITE;
    private int indicatorColor = LayoutUtil.getColor(R.color.red);

    public interface OnTabSelectedListener {
        void onTabSelected(int position, String title);

        void onTabReselected(int position);
    }


    public SegmentTabBar(Context context, List<String> titles, OnTabSelectedListener listener) {
        this(context, titles, listener, true);
    }

    /**
     * With null or empty titles it returns before the indicator and divider are created, leaving
     * no tabs. Children are added tabs first, then indicator, then divider, so the indicator and
     * divider draw above the tabs.
     */
    public SegmentTabBar(Context context, List<String> titles, OnTabSelectedListener listener, boolean changeFirstColor) {
        super(context);
        this.listener = listener;
        item = new ArrayList();
        indicatorHeight = LayoutUtil.dp(3);
        indicatorWidth = LayoutUtil.dp(16);
        if (titles == null || titles.size() < 1) {
            return;
        }
        removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            SegmentTabItem item = new SegmentTabItem(context, titles.get(i));
            item.setIndex(i);
            // This red is only a starting color; the next selection change or updateColors
            // recolors the label from the tab's selected state.
            if (changeFirstColor && i == 0) {
                item.setTextColor2(LayoutUtil.getColor(R.color.red));
                firstItem = item;
            }
            this.item.add(item);
            addView(item);
        }
        indicatorView = new View(context);
        // mutate gives this bar its own drawable state, so the color filter set in updateColors
        // does not tint other users of the same resource.
        indicatorDrawable = getResources().getDrawable(R.drawable.segment_tab_indicator).mutate();
        indicatorView.setBackground(indicatorDrawable);
        addView(indicatorView);
        dividerView = new View(context);
        dividerView.setBackgroundColor(0x22000000);
        addView(dividerView);
    }

    /**
     * The type check skips the indicator and divider, so only tab labels change size.
     */
    public void setTextSize(int size) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof SegmentTabItem) {
                ((SegmentTabItem) view).setTextSize2(size);
            }
        }
    }

    /**
     * Stores the colors for later selection changes, reapplies the selection and tints the
     * indicator, then recolors every tab so unselected tabs also pick up the new text color.
     */
    public void updateColors(int textColor, int indicatorColor) {
        this.textColor = textColor;
        this.indicatorColor = indicatorColor;
        setTextColor(selectedIndex);
        indicatorDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        for (int i = 0; i < item.size(); i++) {
            item.get(i).updateColors(textColor, indicatorColor);
        }
    }

    /**
     * Selection state and colors change at once, while the indicator may slide for 250 ms; the
     * colors are applied again 300 ms later, after that slide has ended. The listener is not
     * called here.
     */
    public void selectItem(int index, boolean animate) {
        setTextColor(index);
        moveIndicator(index, animate);
        AppController.getInstance().postDelayed(new DelayedTask() {

            @Override
            public void execute() {
                updateColors(textColor, indicatorColor);
            }
        }, 300);
    }

    /**
     * Jumps without animation, then reports the tab to the listener as a selection even if it was
     * already selected.
     */
    public void setCurrentIndex(int index) {
        selectItem(index, false);
        listener.onTabSelected(index, item.get(index).getLabel());
    }

    /**
     * Out-of-range indexes are ignored.
     */
    public void setMoreIndex(int index) {
        if (index >= 0 && index < item.size()) {
            item.get(index).showDot();
        }
    }

    /**
     * A move without animation sets the offset and selectedIndex at once and relayouts. An
     * animated move interpolates from the offset at call time: going from 0 to 2, an animated
     * fraction of 0.5 gives offset 1, and each frame requests a layout so onLayout repositions the
     * indicator.
     */
    private void moveIndicator(final int index, boolean animate) {
        targetIndex = index;
        animating = true;
        final float start = indicatorOffset;
        if (!animate) {
            indicatorOffset = index;
            animating = false;
            selectedIndex = index;
            requestLayout();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                indicatorOffset = start + (index - start) * ((Float) animation.getAnimatedValue()).floatValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only from here on are taps accepted again and the new tab treated as current.
                animating = false;
                selectedIndex = index;
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(250);
        animator.start();
    }

    public void setDividerVisible(boolean dividerVisible) {
        if (dividerVisible) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    /**
     * Tabs share the width inside the padding equally but are never narrower than 64dp. For
     * example, 300px over 3 tabs gives 100px each, while 300px over 6 tabs gives 50px, raised to
     * 64dp, so the measured width then exceeds what the parent offered. The height is taken as
     * given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int realWidth = width - getPaddingLeft() - getPaddingRight();
        // avoid division by zero
        if (item.isEmpty()) {
            setMeasuredDimension(width, height);
            return;
        }
        itemWidth = realWidth / item.size();
        itemWidth = Math.max(itemWidth, LayoutUtil.dp(64));
        for (int i = 0; i < item.size(); i++) {
            LayoutUtil.measureView(item.get(i), itemWidth, height);
        }
        LayoutUtil.measureView(indicatorView, indicatorWidth, indicatorHeight);
        LayoutUtil.measureView(dividerView, width, 1);
        setMeasuredDimension(itemWidth * item.size() + getPaddingLeft() + getPaddingRight(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = getMeasuredHeight();
        int indicatorLeft = (int) (itemWidth * indicatorOffset + (itemWidth - indicatorWidth) / 2);
        LayoutUtil.layoutView(indicatorView, indicatorLeft + getPaddingLeft(), height - indicatorHeight - 1);
        for (int i = 0; i < item.size(); i++) {
            LayoutUtil.layoutView(item.get(i), itemWidth * i + getPaddingLeft(), 0);
        }
        LayoutUtil.layoutView(dividerView, 0, height - 1);
    }

    /**
     * The label change is posted to run later on this view's message queue rather than
     * immediately.
     */
    public void setFirstText(final String text) {
        if (firstItem == null) {
            return;
        }
        post(new DelayedTask() {

            @Override
            public void execute() {
                firstItem.setLabel(text);
            }
        });
    }

    /**
     * Despite the name, this sets each tab's selected flag; each tab's dispatchSetSelected then
     * recolors its own label, so the colors follow from that flag.
     */
    public void setTextColor(int index) {
        for (int i = 0; i < item.size(); i++) {
            SegmentTabItem item = this.item.get(i);
            if (i == index) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * An index of -1 or one past the last tab is ignored.
     */
    public void setBadgeCount(int index, int badgeCount) {
        if (index == -1 || index > item.size() - 1) return;
        item.get(index).setBadgeCount(badgeCount);
    }

    public void clearMoreIndex(int index) {
        if (index == -1 || index > item.size() - 1) return;
        item.get(index).clearBadge();
    }

    /**
     * One tab: a centered label with an optional dot and an unread badge to its right. It calls
     * into the enclosing bar for the listener, animation state, selection and colors.
     */
    class SegmentTabItem extends FrameLayout {
        private String label;
        private TextView labelView;
        private View dotView;
        private Drawable dotDrawable;
        private int dotSize = LayoutUtil.dp(8);
        private int index;
        private boolean selected;
        private int badgeCount;
        private UnreadBadgeView badgeView;


        /**
         * The label starts at 14sp in grey, and the dot stays hidden until showDot.
         */
        public SegmentTabItem(@NonNull Context context, String label) {
            super(context);
            this.label = label;
            labelView = new TextView(getContext());
            labelView.setText(label);
            labelView.setTextSize(14);
            labelView.setTextColor(0xff424242);
            labelView.setGravity(Gravity.CENTER);
            addView(labelView);

            dotView = new View(context);
            dotView.setVisibility(GONE);
            dotView.setBackgroundResource(R.drawable.split_tab_dot);
            addView(dotView);
            badgeView = new UnreadBadgeView(context, false);
            addView(badgeView);

            // A tap on the selected tab while its dot shows reports a reselection. Otherwise, taps
            // during an animation or on the current tab are dropped, and any other tap slides the
            // indicator and reports the selection.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dotView.getVisibility() == View.VISIBLE && selected) {
                        if (listener != null) {
                            listener.onTabReselected(index);
                        }
                        return;
                    }
                    if (animating || index == selectedIndex) {
                        return;
                    }
                    selectItem(index, true);
                    listener.onTabSelected(index, label);
                }
            });
        }

        public void setTextSize2(int size) {
            labelView.setTextSize(size);
        }

        /**
         * Overrides the hook that setSelected calls, so the tab keeps its own flag and recolors;
         * this replaces the default of passing selection down to child views.
         */
        @Override
        public void dispatchSetSelected(boolean selected) {
            this.selected = selected;
            updateColors(textColor, indicatorColor);
        }

        /**
         * Takes the full size the bar offers; label and badge are measured unspecified, so each
         * takes its natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            labelView.measure(0, 0);
            badgeView.measure(0, 0);
            LayoutUtil.measureView(dotView, dotSize, dotSize);
        }

        public String getLabel() {
            return label;
        }

        /**
         * The label is centered; the dot sits 2dp right of the label, and the badge starts at the
         * label's right edge, 8dp from the top.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutUtil.layoutView(labelView, (this.getMeasuredWidth() - labelView.getMeasuredWidth()) / 2, (this.getMeasuredHeight() - labelView.getMeasuredHeight()) / 2);
            LayoutUtil.placeNear(dotView, labelView, labelView.getRight() + LayoutUtil.dp(2));
            LayoutUtil.layoutView(badgeView, labelView.getRight(), LayoutUtil.dp(8));
        }

        public void setTextColor2(int color) {
            labelView.setTextColor(color);
        }

        public void setLabel(String label) {
            labelView.setText(label);
            labelView.requestLayout();
        }

        /**
         * An unchanged count returns early and skips the badge update and relayout.
         */
        public void setBadgeCount(int badgeCount) {
            if (this.badgeCount == badgeCount) {
                return;
            }
            this.badgeCount = badgeCount;
            badgeView.setNum(badgeCount);
            badgeView.requestLayout();
        }

        /**
         * Storing Integer.MIN_VALUE makes the next setBadgeCount with an ordinary value pass the
         * equality check and update the badge.
         */
        public void clearBadge() {
            badgeView.decrement();
            badgeCount = Integer.MIN_VALUE;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * A selected tab uses indicatorColor for its label and dot; other tabs use the inactive
         * form of textColor. The dot is tinted only after showDot has created its drawable.
         */
        public void updateColors(int textColor, int indicatorColor) {
            if (selected) {
                labelView.setTextColor(indicatorColor);
                if (dotDrawable != null) {
                    dotDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                labelView.setTextColor(ColorUtils.toInactiveColor(textColor));
                if (dotDrawable != null) {
                    dotDrawable.setColorFilter(ColorUtils.toInactiveColor(textColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        /**
         * Replaces the dot's background with a mutated drawable, so later color filters tint only
         * this dot.
         */
        public void showDot() {
            dotView.setVisibility(VISIBLE);
            dotDrawable = getResources().getDrawable(R.drawable.segment_content_tab_dot).mutate();
            dotView.setBackground(dotDrawable);
        }
    }

}
