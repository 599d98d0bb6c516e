package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A count badge that hides itself at 0. Built with (Context) it is the pill over a chat list
 * that tells of new messages below ("3条新消息", tap to go down); with (Context, border) it is the
 * small red number on an avatar or a tab, ringed in white when border is set. 99+ above 99.
 */
public class UnreadBadgeView extends TextView {

    private final boolean pill;
    private int count;

    public UnreadBadgeView(Context context) {
        super(context);
        pill = true;
        setTextSize(12);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(LayoutUtil.dp(12), LayoutUtil.dp(6), LayoutUtil.dp(12), LayoutUtil.dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF3D8AF7);
        bg.setCornerRadius(LayoutUtil.dp(16));
        setBackgroundDrawable(bg);
        setCount(0);
    }

    public UnreadBadgeView(Context context, boolean border) {
        super(context);
        pill = false;
        setTextSize(10);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinWidth(LayoutUtil.dp(16));
        setMinHeight(LayoutUtil.dp(16));
        setPadding(LayoutUtil.dp(4), 0, LayoutUtil.dp(4), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFF3B30);
        bg.setCornerRadius(LayoutUtil.dp(8));
        if (border) {
            bg.setStroke(LayoutUtil.dp(1), Color.WHITE);
        }
        setBackgroundDrawable(bg);
        setNum(0);
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        String number = this.count > 99 ? "99+" : String.valueOf(this.count);
        setText(pill ? number + "条新消息" : number);
        setVisibility(this.count > 0 ? VISIBLE : GONE);
    }

    public void setNum(int num) {
        setCount(num);
    }

    public void decrement() {
        setCount(count - 1);
    }
}
