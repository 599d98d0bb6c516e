/*
 * Draws a small help label: a square icon whose side equals the text height, followed by the text
 * after a 2dp gap. The text is measured at its natural size, and the view is exactly as wide as
 * icon, gap and text together. For example, a 60×40 label gives a 40×40 icon and a width of 100
 * plus the gap.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class WaMemberExplainView extends FrameLayout {

    private View iconView;
    private TextView labelView;

    private int padding = LayoutUtil.dp(2);

    public WaMemberExplainView(@NonNull Context context) {
        super(context);

        iconView = new View(context);
        iconView.setBackgroundResource(R.drawable.wa_icon_help_complain);

        addView(iconView);

        labelView = new TextView(context);
        labelView.setText("说明");
        labelView.setTextSize(14);
        labelView.setTextColor(0xFF808080);

        addView(labelView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        labelView.measure(0, 0);

        int height = labelView.getMeasuredHeight();
        LayoutUtil.setSize(iconView, height, height);

        setMeasuredDimension(iconView.getMeasuredWidth() + labelView.getMeasuredWidth() + padding, labelView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.setPosition(iconView, 0, 0);

        // getRight equals the icon's width here because the icon was placed at x 0.
        int x = padding + iconView.getRight();

        LayoutUtil.setPosition(labelView, x, 0);
    }
}
