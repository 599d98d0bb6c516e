/*
 * Draws one topic as a chip of fixed height whose width follows its label, plus a remove mark in
 * input mode. The label prefers the topic's display text and falls back to its text when display
 * is empty. Taps on the mark go to the listener set by setOnRemoveTopicClickListener, together
 * with the item the chip was built for. The chip itself removes nothing.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.topic.rank.TopicRankItem;

import unnamed.LayoutUtil;

/**
 * A group's topic tag, a rounded chip with the topic's name; in input mode it carries a "×" that
 * removes the topic.
 */
public class TopicTagItemView extends ViewGroup {

    /** Told which topic's remove control was tapped. */
    public interface TopicRemoveListener {
        void onRemove(TopicRankItem item);
    }

    /**
     * Fixed at construction, so the remove callback always reports this item.
     */
    private final TopicRankItem item;
    private final TextView textView;
    private final TextView removeView;
    private TopicRemoveListener removeListener;

    public TopicTagItemView(Context context, TopicRankItem item, boolean inputMode) {
        super(context);
        this.item = item;
        LayoutUtil.setRoundBackground(this, 0xfff1f3f5, LayoutUtil.dp(14));

        textView = new TextView(context);
        textView.setTextSize(13);
        textView.setTextColor(0xff424242);
        textView.setSingleLine();
        // Example: display "" with text "travel" shows "travel"; any non-empty display wins.
        textView.setText(TextUtils.isEmpty(item.display) ? item.text : item.display);
        addView(textView);

        removeView = new TextView(context);
        removeView.setTextSize(13);
        removeView.setTextColor(0xffa6a6a6);
        removeView.setText("×");
        // Input mode is fixed at construction. A GONE mark adds nothing to the width in onMeasure.
        removeView.setVisibility(inputMode ? VISIBLE : GONE);
        removeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap on the mark does nothing.
                if (removeListener != null) {
                    removeListener.onRemove(TopicTagItemView.this.item);
                }
            }
        });
        addView(removeView);
    }

    public void setOnRemoveTopicClickListener(TopicRemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both labels are measured with UNSPECIFIED specs, so the chip ignores the parent's width
        // and never wraps a long name.
        textView.measure(0, 0);
        removeView.measure(0, 0);
        int padding = LayoutUtil.dp(10);
        // Example: label 120 and padding 30 give 30+120+30 = 180. In input mode a mark of 25 and a
        // gap of 12 add 37, giving 217. The mark then sits between the gap and the right padding.
        int width = padding + textView.getMeasuredWidth() + padding;
        if (removeView.getVisibility() == VISIBLE) {
            width += removeView.getMeasuredWidth() + LayoutUtil.dp(4);
        }
        setMeasuredDimension(width, LayoutUtil.dp(28));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutUtil.dp(10);
        // Both children are centred vertically in the chip's height. The mark starts
        // LayoutUtil.dp(4) right of the label, the same gap onMeasure added.
        LayoutUtil.layout(textView, padding, (getMeasuredHeight() - textView.getMeasuredHeight()) / 2);
        LayoutUtil.layout(removeView, textView.getRight() + LayoutUtil.dp(4), (getMeasuredHeight() - removeView.getMeasuredHeight()) / 2);
    }
}
