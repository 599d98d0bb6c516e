/*
 * Styles itself once, in its constructor: white 14sp centred text, 12dp side and 6dp top and
 * bottom padding, on an orange background with 16dp corners.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A short text on a rounded orange tag, such as a send button.
 */
public class TipView extends TextView {

    public TipView(Context context) {
        super(context);
        setTextSize(14);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(LayoutUtil.dp(12), LayoutUtil.dp(6), LayoutUtil.dp(12), LayoutUtil.dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFF7A00);
        background.setCornerRadius(LayoutUtil.dp(16));
        setBackground(background);
    }
}
