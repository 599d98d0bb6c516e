/*
 * Builds a fixed-size button from three stacked children: a decoration view pinned near the
 * top-left, a white label, and an optional prize-pool line below the label with a coin icon. The
 * parent's size spec is taken as given, while each child is measured unconstrained and then placed
 * by hand in onLayout. When the prize-pool line is visible, the label and that line are centred
 * together as one column; otherwise the label alone is centred. A fixed drawable is set as the
 * foreground, so it draws over all three children.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class ActionButton extends FrameLayout {

    private TextView textView;
    private PrizePoolView excitationView;
    private View decorationView;

    public ActionButton(@NonNull Context context) {
        super(context);

        // Added first, so it draws beneath the label and the prize-pool line.
        decorationView = new View(context);
        addView(decorationView);

        textView = new TextView(context);
        textView.setTextSize(17);
        textView.setTextColor(Color.WHITE);
        addView(textView);

        excitationView = new PrizePoolView(context);
        // Starts hidden; setHasExcitation(true) or setExcitationNum shows it.
        excitationView.setVisibility(View.GONE);
        addView(excitationView);

        setForeground(getResources().getDrawable(R.drawable.bg_btn_3));

    }

    public void setDecorationRes(int resId) {
        decorationView.setBackgroundResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
        textView.requestLayout();
    }

    public void setExcitationTextColor(int color) {
        excitationView.textView.setTextColor(color);
    }

    public void setHasExcitation(boolean has) {
        if (has) {
            excitationView.setVisibility(View.VISIBLE);
        } else {
            excitationView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the prize-pool line visible for any count, including zero or less; in that case
     * PrizePoolView shows its fallback text and hides the coin.
     */
    public void setExcitationNum(int num) {
        excitationView.setVisibility(View.VISIBLE);
        excitationView.setPrizeCount(num);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is UNSPECIFIED with size 0, so each child takes its own wanted size, and a
        // background-only View gets its drawable's minimum size.
        decorationView.measure(0, 0);
        textView.measure(0, 0);
        excitationView.measure(0, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(decorationView, LayoutUtil.dpToPx(18), LayoutUtil.dpToPx(12));
        if (excitationView.getVisibility() == View.VISIBLE) {
            int divider = LayoutUtil.dpToPx(4);
            int top = (getMeasuredHeight() - textView.getMeasuredHeight() - divider - excitationView.getMeasuredHeight()) / 2;
            LayoutUtil.layoutHorizontalCenter(textView, this, top);
            top += textView.getMeasuredHeight() + divider;
            LayoutUtil.layoutHorizontalCenter(excitationView, this, top);
        } else {
            LayoutUtil.layoutCenter(textView, this);
        }
    }

    class PrizePoolView extends FrameLayout {

        private TextView textView;
        private View coinView;

        public PrizePoolView(@NonNull Context context) {
            super(context);
            textView = new TextView(context);
            textView.setTextSize(12);
            textView.setTextColor(0xff802e05);
            addView(textView);
            coinView = new View(context);
            coinView.setBackgroundResource(R.drawable.ic_prize_pool_coin);
            addView(coinView);
        }

        /**
         * A positive count shows the count label with the coin. Zero or a negative count shows the
         * fallback text and hides the coin, which also narrows the width in onMeasure.
         */
        public void setPrizeCount(int count) {
            if (count > 0) {
                textView.setText("奖金池 " + count + "X");
                coinView.setVisibility(VISIBLE);
            } else {
                textView.setText("去看看奖金池吧");
                coinView.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            textView.measure(0, 0);
            coinView.measure(0, 0);
            int width = textView.getMeasuredWidth();
            if (coinView.getVisibility() == VISIBLE) {
                width += coinView.getMeasuredWidth();
            }
            // The coin is measured even when hidden, so its height still counts toward the panel
            // height.
            setMeasuredDimension(width, Math.max(textView.getMeasuredHeight(), coinView.getMeasuredHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layoutVerticalCenter(textView, this, 0);
            // The coin starts at the text's right edge, and both are vertically centred.
            LayoutUtil.layoutVerticalCenter(coinView, this, textView.getRight());
        }
    }
}
