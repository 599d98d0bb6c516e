/*
 * Builds a privacy settings screen: a title bar with a done action, four options of which at most
 * one stays checked, and a centered tip with a short dash on each side. Tapping an option checks
 * it, and a shared listener unchecks the other options. Two options carry a friend picker entry
 * that an ObjectAnimator reveals by driving setDropHeight, which changes the option's height and
 * requests layout. The parent stacks options by their measured heights, so options below an
 * expanding one move down with it. No option is checked when the view is created.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ActivityRouter;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaPermissionSettingView extends ViewGroup implements INoProGuard {

    private TitleBar2                   mTitle;
    /**
     * Holds the options in the order they were added; both the listener and layout walk this list.
     */
    private ArrayList<PermissionOption> mItems = new ArrayList<>();
    private TextView                    mTip;
    /**
     * Two short lines shown to the left and right of mTip.
     */
    private View                        mDash0, mDash1;

    /**
     * A row showing a fixed title and a description. A tap pushes a FriendSelectPage. The row
     * takes whatever size its parent gives it, and PermissionOption measures it to the height that
     * is currently open.
     */
    static class FriendPickerEntry extends FrameLayout {
        private TextView    titleText;
        private TextView    descText;

        public FriendPickerEntry(@NonNull Context context) {
            super(context);
            titleText = new TextView(getContext());
            titleText.setTextSize(16.0F);
            titleText.setTextColor(0xFF003569);
            titleText.setText("选择好友");
            addView(titleText);
            descText = new TextView(getContext());
            descText.setTextSize(14.0F);
            descText.setTextColor(0xFF117BFD);
            descText.setEllipsize(TextUtils.TruncateAt.END);
            addView(descText);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A quick second tap returns early, so it does not push a second page.
                    if (StringUtils.isFastDoubleClick()) {
                        return;
                    }
                    FriendSelectPage page = new FriendSelectPage(getContext());
                    AppController.getInstance().pushView(page, new ActivityRouter.PageCallback() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            titleText.measure(0, 0);
            // The description gets an exact width of 284dp and an unspecified height.
            descText.measure(MeasureSpec.makeMeasureSpec(LayoutUtil.dpToPxRounded(284), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // With an empty description the title is centered vertically. Otherwise the
            // description sits 8dp above the bottom and the title 4dp above the description, both
            // 40dp from the left.
            if (descText.getText() == null || descText.getText().length() == 0) {
                LayoutUtil.layoutView(titleText, LayoutUtil.dpToPxRounded(40), (getMeasuredHeight() - titleText.getMeasuredHeight()) / 2);
            } else {
                LayoutUtil.layoutView(descText, LayoutUtil.dpToPxRounded(40),
                        getMeasuredHeight() - LayoutUtil.dpToPxRounded(8) - descText.getMeasuredHeight());
                LayoutUtil.layoutView(titleText, descText.getLeft(),
                        descText.getTop() - titleText.getMeasuredHeight() - LayoutUtil.dpToPxRounded(4));
            }
        }
    }

    /**
     * An option 62dp tall with an icon, title and subtitle. It may have an extra view under a 1dp
     * line, shown while the option is checked by animating the option's height.
     */
    static class PermissionOption extends FrameLayout implements Checkable{
        private ImageView       icon;
        private TextView        titleView;
        private TextView        subtitleView;
        private OnOptionCheckedListener changeListener;
        private Paint           dividerPaint;
        private boolean checked = false;

        private View extraView;
        private final int rowHeight = LayoutUtil.dpToPxRounded(62);
        private final int dividerHeight = LayoutUtil.dpToPxRounded(1);

        public PermissionOption(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(icon);
            titleView = new TextView(getContext());
            titleView.setTextSize(16.0F);
            titleView.setTextColor(0xFF424242);
            addView(titleView);
            subtitleView = new TextView(getContext());
            subtitleView.setTextSize(14.0F);
            subtitleView.setTextColor(0xff808080);
            addView(subtitleView);
            // Runs before any listener or extra view is set, so here it only sets the unchecked
            // icon.
            setChecked(false);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks only check. Tapping a checked option again resets its icon, animates
                    // to the same open height and makes the listener uncheck the others again.
                    setChecked(true);
                }
            });
            dividerPaint = new Paint();
            dividerPaint.setColor(0xFFEFF1F4);
        }

        /**
         * Replaces any earlier extra view. newHeight is only the target for expand; currentHeight
         * does not change, so the view stays closed until the option is checked.
         */
        public void setExtraView(View view, int newHeight) {
            if (extraView != null) {
                removeView(extraView);
            }
            extraView = view;
            addView(extraView);
            extraHeight = newHeight;
        }

        public void setTexts(String title, String subtitle) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
        }

        public void setChangeListener(OnOptionCheckedListener listener) {
            changeListener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutUtil.measureSquare(icon, LayoutUtil.dpToPx(16));
            titleView.measure(0, 0);
            subtitleView.measure(0, 0);
            if (extraView != null) {
                // The extra view gets an exact height of currentHeight - rowHeight: 0 when closed,
                // growing frame by frame while the animation runs.
                extraView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight - rowHeight, MeasureSpec.EXACTLY));
            }
            // The option reports currentHeight whatever height its parent asks for.
            setMeasuredDimension(width, currentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The icon is centered in the 62dp row, not in the full height of the open option.
            LayoutUtil.layoutView(icon, LayoutUtil.dpToPxRounded(16), (rowHeight - icon.getMeasuredHeight()) / 2);
            LayoutUtil.layoutView(titleView, icon.getRight() + LayoutUtil.dpToPxRounded(8), LayoutUtil.dpToPxRounded(8));
            LayoutUtil.layoutView(subtitleView, titleView.getLeft(), rowHeight - LayoutUtil.dpToPxRounded(8) - subtitleView.getMeasuredHeight());
            if (extraView != null) {
                LayoutUtil.layoutView(extraView, 0, rowHeight + dividerHeight);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The line under the row is drawn only when the canvas is taller than rowHeight.
            if (canvas.getHeight() > rowHeight) {
                canvas.drawRect(0, rowHeight, canvas.getWidth(), rowHeight + dividerHeight, dividerPaint);
            }
        }

        @Override
        public void setChecked(boolean checked) {
            // Drawable ids: checked icon for the hide-from option, regular checked icon, unchecked icon
            if (checked) {
                // The hide-style icon is picked by comparing the trimmed title with the fourth
                // option's title as set in the constructor.
                if ("不给谁看".equals(titleView.getText().toString().trim())) {
                    icon.setImageResource(R.drawable.ic_permission_checked_hide);
                } else {
                    icon.setImageResource(R.drawable.ic_permission_checked);
                }
            } else {
                icon.setImageResource(R.drawable.ic_permission_unchecked);
            }
            // The state is stored before expand or collapse and before the listener runs, so both
            // see the new value.
            this.checked = checked;
            if (extraView != null) {
                if (this.checked)
                    expand();
                else
                    collapse();
            }
            if (changeListener != null) {
                // The listener unchecks the other options by calling setChecked(false); those
                // calls reach the listener with false, which does nothing, so the calls stop
                // there.
                changeListener.onItemChecked(this, this.checked);
            }
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        /**
         * Does nothing; the state changes only through setChecked.
         */
        @Override
        public void toggle() {

        }

        public interface OnOptionCheckedListener {
            public void onItemChecked(PermissionOption option, boolean checked);
        }

        /**
         * Starts closed at rowHeight. Field initializers run in source order, so this relies on
         * rowHeight being declared above it.
         */
        private int currentHeight = rowHeight;
        private int extraHeight;
        private ObjectAnimator heightAnimator;

        // Setter driven by the "dropHeight" animation
        public void setDropHeight(int dropHeight) {
            // ObjectAnimator finds this method by reflection from the property name "dropHeight",
            // so renaming it stops the animation.
            currentHeight = rowHeight + dropHeight;
            requestLayout();
        }

        private void expand() {
            if (extraView == null)
                return;
            // Any running animator is cancelled so it stops writing heights. The new one starts
            // from the current open amount: if a collapse is stopped at 40px, expand animates from
            // 40 up to extraHeight.
            if (heightAnimator != null && heightAnimator.isRunning()) {
                heightAnimator.cancel();
            }
            heightAnimator = new ObjectAnimator();
            heightAnimator.setIntValues(currentHeight - rowHeight, extraHeight);
            heightAnimator.setTarget(this);
            heightAnimator.setDuration(200);
            heightAnimator.setPropertyName("dropHeight");
            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimator.start();
        }

        private void collapse() {
            if (extraView == null)
                return;
            if (heightAnimator != null && heightAnimator.isRunning()) {
                heightAnimator.cancel();
            }
            heightAnimator = new ObjectAnimator();
            // Animates from the current open amount down to 0, so an expand that is cut short
            // closes smoothly from wherever it stopped.
            heightAnimator.setIntValues(currentHeight - rowHeight, 0);
            heightAnimator.setTarget(this);
            heightAnimator.setDuration(200);
            heightAnimator.setPropertyName("dropHeight");
            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            heightAnimator.start();
        }
    }

    public WaPermissionSettingView(Context context) {
        super(context);
        setBackgroundColor(0xFFEFF1F4);

        mTitle = new TitleBar2(getContext());
        mTitle.setTitle("隐私设置");
        addView(mTitle);
        mTitle.setActionText("完成");
        mTitle.setAction(new DelayedTask() {
            @Override
            public void execute() {
                // No action on completion
            }
        });

        // The first option added is index 0 in mItems; layout stacks the options in this order.
        PermissionOption option = new PermissionOption(getContext());
        option.setTexts("公开", "所有好友可见");
        addView(option);
        // listener is a field initializer, and those run before the constructor body, so the field
        // is already set here even though it is declared later.
        option.setChangeListener(listener);
        mItems.add(option);

        option = new PermissionOption(getContext());
        option.setTexts("私密", "仅自己可见");
        option.setChangeListener(listener);
        addView(option);
        mItems.add(option);

        option = new PermissionOption(getContext());
        option.setTexts("部分可见", "选中的好友可见");
        option.setChangeListener(listener);
        // Only the third and fourth options can expand, each to 62dp, to show a friend picker
        // entry.
        option.setExtraView(new FriendPickerEntry(getContext()), LayoutUtil.dpToPxRounded(62));
        addView(option);
        mItems.add(option);

        option = new PermissionOption(getContext());
        option.setTexts("不给谁看", "所有好友不可见");
        option.setChangeListener(listener);
        option.setExtraView(new FriendPickerEntry(getContext()), LayoutUtil.dpToPxRounded(62));
        addView(option);
        mItems.add(option);

        mTip = new TextView(getContext());
        mTip.setTextColor(0xff808080);
        mTip.setTextSize(12.0F);
        mTip.setText("设置该条动态在个人主页中对谁可见");
        addView(mTip);

        mDash0 = new View(getContext());
        mDash0.setBackgroundColor(0xffcccccc);
        addView(mDash0);

        mDash1 = new View(getContext());
        mDash1.setBackgroundColor(0xffcccccc);
        addView(mDash1);
    }

    // Keeps the options mutually exclusive
    private PermissionOption.OnOptionCheckedListener listener = new PermissionOption.OnOptionCheckedListener() {
        @Override
        public void onItemChecked(PermissionOption option, boolean checked) {
            if (checked) {
                // Each other option is unchecked, and an option with an extra view also collapses.
                for(PermissionOption op : mItems) {
                    if (op != option)
                        op.setChecked(false);
                }
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Title and options get the parent's width spec and an unspecified height; options then
        // size themselves from currentHeight.
        mTitle.measure(widthMeasureSpec, 0);
        for(PermissionOption option : mItems) {
            option.measure(widthMeasureSpec, 0);
        }
        mTip.measure(0, 0);
        // Each dash is 12dp wide and 1.5dp tall.
        LayoutUtil.measureExact(mDash0, LayoutUtil.dpToPxRounded(12), LayoutUtil.dpToPxFloat(1.5f));
        LayoutUtil.measureExact(mDash1, LayoutUtil.dpToPxRounded(12), LayoutUtil.dpToPxFloat(1.5f));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutView(mTitle, 0, 0);
        // Options start 8dp below the title. The 1dp gaps between them show the screen background
        // as separator lines. Each expand frame calls requestLayout, which re-runs this loop with
        // the new measured height.
        int currentHeight = mTitle.getBottom() + LayoutUtil.dpToPxRounded(8);
        for(PermissionOption option : mItems) {
            LayoutUtil.layoutView(option, 0, currentHeight);
            currentHeight += option.getMeasuredHeight() + LayoutUtil.dpToPxRounded(1);
        }
        // The tip sits 32dp below the last option and is centered horizontally. Each dash is 8dp
        // from its side of the tip and centered on the tip vertically.
        currentHeight += LayoutUtil.dpToPxRounded(32);
        LayoutUtil.layoutView(mTip, (getMeasuredWidth() - mTip.getMeasuredWidth()) / 2, currentHeight);
        LayoutUtil.layoutView(mDash0, mTip.getLeft() - LayoutUtil.dpToPxRounded(8) - mDash0.getMeasuredWidth(),
                mTip.getTop() + (mTip.getMeasuredHeight() - mDash0.getMeasuredHeight()) / 2);
        LayoutUtil.layoutView(mDash1, mTip.getRight() + LayoutUtil.dpToPxRounded(8),
                mTip.getTop() + (mTip.getMeasuredHeight() - mDash1.getMeasuredHeight()) / 2);
    }
}
