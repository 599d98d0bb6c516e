/*
 * Lays out an icon followed by one line of text inside a box of its own fixed size, 80dp by 20dp
 * unless setInsets changes it, whatever size the parent offers. The icon is centred vertically,
 * and the text fills the full height with its content centred vertically, so the two line up.
 * setInsets and setIconLeftPadding only store values and request no new layout, so they take
 * effect on the next measure and layout pass.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.LayoutUtil;

public class IconTextView extends FrameLayout {

    private ImageView iconView;
    private TextView textView;

    private int width = LayoutUtil.dp(80);
    private int height = LayoutUtil.dp(20);
    private int iconSize = LayoutUtil.dp(16);
    private int textGap = 0;
    private int iconLeftPadding = 0;

    public IconTextView(@NonNull Context context, int iconRes, final String text) {
        super(context);

        iconView = new ImageView(context);
        iconView.setBackgroundResource(iconRes);
        addView(iconView);

        textView = new TextView(context);
        textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        textView.setText(text);
        addView(textView);
    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setIconLeftPadding(int leftPadding) {
        iconLeftPadding = leftPadding;
    }

    // Non-positive values keep the current dimension
    public void setInsets(int w, int h, int is, int tg) {
        if (w > 0) width = w;
        if (h > 0) height = h;
        if (is > 0) iconSize = is;
        if (tg > 0) textGap = tg;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = width;
        int h = height;

        LayoutUtil.measure(iconView, iconSize, iconSize);
        LayoutUtil.measure(textView, width - textGap - iconSize, h);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int left = iconLeftPadding;
        // With the default 20dp height and 16dp icon, the icon sits 2dp from the top.
        int top = (getMeasuredHeight() - iconSize) / 2;

        LayoutUtil.layout(iconView, left, top);

        // Text starts after the icon plus textGap, which stays 0 unless setInsets is given a
        // positive value.
        left += iconSize + textGap;
        top = 0;
        LayoutUtil.layout(textView, left, top);
    }
}
