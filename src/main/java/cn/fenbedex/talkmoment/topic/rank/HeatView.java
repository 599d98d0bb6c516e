/*
 * Shows a small icon with a label to its right, the icon's bottom edge on the view's bottom edge.
 * setHeatValue writes a fixed prefix followed by the number, while setText replaces the whole
 * label. The view's own size comes from the parent's measure spec.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class HeatView extends FrameLayout {

    private ImageView heatIcon;
    private TextView heatText;
    private int iconSize = LayoutUtil.dp(16);

    public HeatView(@NonNull Context context) {
        super(context);

        heatIcon = new ImageView(context);
        heatIcon.setBackgroundResource(R.mipmap.wt_icon_top_hot);
        addView(heatIcon);

        heatText = new TextView(context);
        heatText.setTextSize(12);
        heatText.setTextColor(0xFF808080);
        addView(heatText);
    }

    public void setHeatValue(int heat) {
        heatText.setText("热度 " + heat);
    }

    public void setText(String text) {
        heatText.setText(text);
    }

    public void setTextColor(int c) {
        heatText.setTextColor(c);
    }

    public void setHeatIcon(int icon) {
        heatIcon.setBackgroundResource(icon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The text width subtracts the same iconSize + iconSize / 8 that onLayout uses as the
        // label's left offset, so the label ends at the view's right edge; with a 16dp icon the
        // gap is 2dp and the text starts at 18dp.
        LayoutUtil.measure(heatIcon, iconSize, iconSize);
        LayoutUtil.measure(heatText, w - iconSize - iconSize / 8, h);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int left = 0;
        int top = getMeasuredHeight() - iconSize;
        LayoutUtil.layout(heatIcon, left, top);

        left = iconSize + iconSize / 8;
        top = 0;
        LayoutUtil.layout(heatText, left, top);
    }
}
