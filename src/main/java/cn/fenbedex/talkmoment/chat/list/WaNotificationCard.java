/*
 * Shows a room notice as a centred grey pill. setModel passes the row's data through
 * WaTextCard.textOf, so JSON data shows its "text" field, and the card is as tall as the pill plus
 * 8 dp above and below it.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A notice of the room (someone joined, a prize was sent...): its text centred on a grey pill.
 */
public class WaNotificationCard extends WaChatBasicCard {

    private final TextView mNotice;

    public WaNotificationCard(Context context) {
        super(context, "notification");
        mNotice = new TextView(context);
        mNotice.setTextSize(12);
        mNotice.setTextColor(0xFF808080);
        mNotice.setGravity(Gravity.CENTER);
        mNotice.setPadding(LayoutUtil.dp(10), LayoutUtil.dp(4), LayoutUtil.dp(10), LayoutUtil.dp(4));
        GradientDrawable pill = new GradientDrawable();
        // A mostly transparent black, so the pill only tints whatever background the list has.
        pill.setColor(0x14000000);
        pill.setCornerRadius(LayoutUtil.dp(10));
        mNotice.setBackgroundDrawable(pill);
        addView(mNotice);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        mNotice.setText(WaTextCard.textOf(model.getData()));
    }

    @Override
    public ViewGroup getContent() {
        // There is no content view: the pill is a direct child that this card measures and lays
        // out itself.
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Leaves 64 dp of the width unused, 32 dp on each side once the pill is centred, so a long
        // notice wraps inside the card.
        mNotice.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dp(64), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(width, mNotice.getMeasuredHeight() + LayoutUtil.dp(16));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centred horizontally and set 8 dp down, which is half of the 16 dp added to the height
        // in onMeasure.
        LayoutUtil.layout(mNotice, LayoutUtil.centerOffset(getMeasuredWidth(), mNotice.getMeasuredWidth()), LayoutUtil.dp(8));
    }
}
