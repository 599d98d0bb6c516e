/*
 * Renders one danmu as a single-line bubble of text, at most 200 dp wide and cut off with an
 * ellipsis at the end. The text and bubble take the danmu's colours. A non-zero animation attaches
 * a 600 ms fade-in.
 */
package cn.fenbedex.talkmoment.danmu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * One danmu on a post: its text on a rounded bubble in its colours; an animated danmu fades in.
 */
public class DanmuView extends TextView {

    public DanmuView(Context context, Danmu danmu) {
        super(context);
        setText(danmu.text);
        setTextSize(13);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxWidth(LayoutUtil.dp(200));
        // Forces full alpha, so 0x3366CC becomes 0xFF3366CC. A value of 0 means white.
        setTextColor(danmu.foreground != 0 ? danmu.foreground | 0xFF000000 : Color.WHITE);
        setPadding(LayoutUtil.dp(10), LayoutUtil.dp(4), LayoutUtil.dp(10), LayoutUtil.dp(4));
        GradientDrawable bubble = new GradientDrawable();
        // Keeps the background's RGB with alpha 0xB3. A value of 0 gives translucent black.
        bubble.setColor(danmu.background != 0 ? (danmu.background & 0x00FFFFFF) | 0xB3000000 : 0x99000000);
        // Style 0 gets a 14 dp radius; any other value gets 4 dp corners.
        bubble.setCornerRadius(LayoutUtil.dp(danmu.bubble == 0 ? 14 : 4));
        setBackground(bubble);
        if (danmu.animation != 0) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(600);
            setAnimation(fadeIn);
        }
    }
}
