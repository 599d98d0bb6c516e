/*
 * A list item that shows an optional title view above a horizontally scrolling list of M entries,
 * whose row views come from the subclass through getItemView(). HeaderView is a ready-made title
 * row: a single-line title on the left and a "see more" text with arrow on the right, each hidden
 * until given non-empty text. Measurement and layout are done by hand at every level: the title
 * goes at the top, and the list is placed directly under it at full width.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.LayoutUtil;
import unnamed.StringUtils;

/**
 * T is the model type of this item; M is the type of the entries in the inner horizontal list.
 */
public abstract class WaHorizonalRecycleView<M, T> extends WaBaseRecycleItem<T> {


    /**
     * The title is single-line and cut with an ellipsis at its end; the see-more link sits at the
     * right edge.
     */
    public static class HeaderView extends FrameLayout{
        TextView titleText;
        SeeMoreView seeMoreView;
        private int paddingVertical, paddingHorizontal;

        /**
         * Text plus a small right arrow, kept together as one group centered in its own bounds.
         */
        static class SeeMoreView extends FrameLayout{
            private TextView text;
            private ImageView icon;
            public SeeMoreView(@NonNull Context context) {
                super(context);

                text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(14);
                text.setTextColor(0xff117bfd);
                text.setSingleLine();
                addView(text);

                icon = new ImageView(getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setImageResource(R.drawable.arrow_black_right_icon);
                addView(icon);
            }

            /**
             * The width wraps the text exactly, using its unwrapped desired width, plus a 10 dp
             * square arrow and a 2 dp gap; the height comes from the parent's spec. For example,
             * text 60 px + arrow 20 px + gap 4 px gives 84 px.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = (int) Layout.getDesiredWidth(text.getText().toString(), text.getPaint());

                // A height spec of 0 is UNSPECIFIED, so the single line takes its natural height.
                text.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

                LayoutUtil.measureSquare(icon, LayoutUtil.dpToPxRounded(10));

                int w = text.getMeasuredWidth() + icon.getMeasuredWidth() + LayoutUtil.dpToPxRounded(2);
                setMeasuredDimension(w, height);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int w = text.getMeasuredWidth() + icon.getMeasuredWidth() + LayoutUtil.dpToPxRounded(2);
                int x = (getMeasuredWidth() - w)/2;
                int y = (getMeasuredHeight() - text.getMeasuredHeight())/2;
                LayoutUtil.layout(text, x, y);

                // The arrow starts 2 dp to the right of where the text ends and is centered
                // vertically on its own.
                x = text.getRight() + LayoutUtil.dpToPxRounded(2);
                y = (getMeasuredHeight() - icon.getMeasuredHeight())/2;
                LayoutUtil.layout(icon, x,y);
            }

            /**
             * The measured width depends on the text, so a new string needs a fresh layout pass as
             * well as a redraw.
             */
            public void setText(String str){
                text.setText(str);

                requestLayout();
                invalidate();
            }
        }

        public HeaderView(@NonNull Context context) {
            super(context);

            titleText = new TextView(getContext());
            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleText);
            titleText.setVisibility(GONE);

            seeMoreView = new SeeMoreView(getContext());
            addView(seeMoreView);
            seeMoreView.setVisibility(GONE);

            // Defaults are 12 dp at the sides and 8 dp at top and bottom; the setters only store
            // values, so changes apply on the next layout pass.
            setPaddingHorizonal(LayoutUtil.dpToPxRounded(12));
            setPaddingVertical(LayoutUtil.dpToPxRounded(8));
        }

        public void setPaddingVertical(int px){
            this.paddingVertical = px;
        }

        public void setPaddingHorizonal(int px){
            this.paddingHorizontal = px;
        }

        /**
         * A null or empty title hides the text view and leaves its color, size and text as they
         * were.
         */
        public void setTitle(int color, int textSizeSp,String title){
            if(title == null || StringUtils.isEmpty(title)) {
                titleText.setVisibility(GONE);
                return ;
            }

            titleText.setTextColor(color);
            titleText.setTextSize(textSizeSp);
            titleText.setText(title);
            titleText.setVisibility(VISIBLE);
        }

        public void boldTitle(){
            titleText.getPaint().setFakeBoldText(true);
        }

        /**
         * A null or empty string hides the link; otherwise the text is set, which also triggers a
         * relayout.
         */
        public void setSeeMoreTxt(String seeMoreTxt) {
            if(seeMoreTxt == null || StringUtils.isEmpty(seeMoreTxt)) {
                seeMoreView.setVisibility(GONE);
                return ;
            }

            seeMoreView.setText(seeMoreTxt);
            seeMoreView.setVisibility(VISIBLE);
        }

        /**
         * A click is dropped when StringUtils reports a fast repeat or interceptClick returns
         * true; otherwise the callback receives the see-more view. A later call replaces the
         * earlier listener.
         */
        public void setOnSeeMore(ResultCallback2<View> cb){
            seeMoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick()) {
                        return;
                    }

                    if (StringUtils.interceptClick(getContext())) {
                        return;
                    }

                    cb.onResult(v);
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is the title's natural height plus vertical padding on both sides,
            // whether or not the title is shown. The link is measured to that full height, and the
            // title then gets exactly the leftover width, so its ellipsis cuts in before the link:
            // with width 720, padding 24 and a link 84 px wide, the title gets 720 - 48 - 84 =
            // 588.
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            titleText.measure(0, 0);
            int height = titleText.getMeasuredHeight() + paddingVertical * 2;

            seeMoreView.measure(0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            int titlewidth = width - paddingHorizontal * 2 - seeMoreView.getMeasuredWidth();
            titleText.measure(MeasureSpec.makeMeasureSpec(titlewidth, MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = paddingHorizontal;
            int y = paddingVertical;

            LayoutUtil.layout(titleText, x, y);

            // The link is right-aligned inside the horizontal padding and centered vertically.
            x = getMeasuredWidth() - seeMoreView.getMeasuredWidth() - paddingHorizontal;
            y = (getMeasuredHeight() - seeMoreView.getMeasuredHeight())/2;
            LayoutUtil.layout(seeMoreView, x, y);
        }
    }


    public View mTitleView;
    /**
     * This field initializer runs after the superclass constructor, so getContext() already
     * returns the context here.
     */
    public WaRecycleView<M> mRecycleView = new WaRecycleView(getContext()) {
        @Override
        protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
            return WaHorizonalRecycleView.this.getItemView();
        }
    };

    public WaHorizonalRecycleView(@NonNull Context context) {
        // Turns the list horizontal; this relies on the list's layout manager being a
        // LinearLayoutManager, or the cast throws.
        super(context);

        ((LinearLayoutManager)mRecycleView.getLayoutManager()).setOrientation(LinearLayoutManager.HORIZONTAL);
        addView(mRecycleView);
    }

    /**
     * Only one title view is kept: the previous one is removed before the new one is added.
     */
    public void setTitleView(View titleView){
        if(mTitleView != null) {
            removeView(mTitleView);
        }

        mTitleView = titleView;
        addView(mTitleView);
    }

    public View getTitleView() {
        return mTitleView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The title gets the parent's width spec and an unspecified height.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if(mTitleView != null) {
            mTitleView.measure(widthMeasureSpec, 0);
        }
        // The list is as wide as this item and takes its natural height. The item's height is
        // the title height plus the list height.
        mRecycleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

        int height = 0;
        height += (mTitleView == null ? 0 : mTitleView.getMeasuredHeight());
        height += mRecycleView.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        int y = 0;

        if (mTitleView != null) {
            LayoutUtil.layout(mTitleView, x, y);
        }

        // The title is placed at y 0, so its bottom equals its height and the list starts right
        // below it.
        y += (mTitleView == null ? 0 : mTitleView.getBottom());
        LayoutUtil.layout(mRecycleView, x, y);
    }

    public WaRecycleView getRecycleView() {
        return mRecycleView;
    }

    @Override
    protected void onModelChanged(T item) {

    }


    /**
     * Supplies a new row view each time the inner list creates one.
     */
    public abstract WaBaseRecycleItem getItemView();
}
