/*
 * Shows an icon and a one-line hint side by side as a fixed-height row; buildShareView appends it
 * below the shared cards. The icon is a 50dp square, and the row is 50dp plus two 24dp gaps, 98dp
 * in all.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class ShareEmptyView extends FrameLayout {

    private ImageView iconView;
    private TextView hintView;
    private int padding = LayoutUtil.dp(50);
    private int spacing = LayoutUtil.dp(24);

    public ShareEmptyView(@NonNull Context context) {
        super(context);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_launcher);
        addView(iconView);

        hintView = new TextView(context);
        hintView.setTextSize(14);
        hintView.setText("快来示例App，看机器人聊天");
        addView(hintView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.measure(iconView, padding, padding);

        // The hint may use at most the width minus the icon and three gaps, which is 122dp less
        // than the row width.
        int hintTextWidth = width - padding - spacing*3;
        hintView.measure(MeasureSpec.makeMeasureSpec(hintTextWidth, MeasureSpec.AT_MOST), 0);
        setMeasuredDimension(width, padding + spacing*2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The icon and hint, with one gap between them, are centered as a pair horizontally. The
        // hint is centered vertically, and the icon sits 24dp from the top, leaving the same 24dp
        // below it.
        int hintX = (getMeasuredWidth() - iconView.getMeasuredWidth() - hintView.getMeasuredWidth() - spacing) / 2;
        int hintY = (getMeasuredHeight() - hintView.getMeasuredHeight()) / 2;

        LayoutUtil.layout(iconView, hintX, spacing);
        hintX += (iconView.getMeasuredWidth() + spacing);
        LayoutUtil.layout(hintView, hintX, hintY);
    }
}
