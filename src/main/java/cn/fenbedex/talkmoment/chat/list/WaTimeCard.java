/*
 * Shows a centred timestamp label between chat rows. setModel formats the model's time as
 * month-day and hour:minute in the device's default zone. The row is as tall as the text plus 4dp
 * and as wide as its parent.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import unnamed.LayoutUtil;

public class WaTimeCard extends WaChatBasicCard {

    private final TextView mTime;

    public WaTimeCard(Context context) {
        super(context, "time");

        mTime = new TextView(context);
        mTime.setClickable(false);
        mTime.setTextSize(12);
        // The colour is ARGB: black with alpha 0x33, about 20% opacity.
        mTime.setTextColor(0x33000000);
        mTime.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);

        mTime.measure(-2, -2);

        setMeasuredDimension(size, mTime.getMeasuredHeight() + LayoutUtil.dp(4));

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the label in the horizontal centre of the full row width.
        int x = LayoutUtil.centerOffset(getMeasuredWidth(), mTime.getMeasuredWidth());
        LayoutUtil.layout(mTime, x, 0);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        // mModel is read after super.setModel, so the base class must have stored the new model by
        // this point.
        long time = mModel.getTime();

        // The long is formatted as epoch milliseconds. For example, 2:05 PM on 9 March in the
        // device's zone gives "03-09 14:05".
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm");
        sdf2.format(time);
        mTime.setText(sdf2.format(time));
    }

    @Override
    public FrameLayout getContent() {
        // Returns null because the card lays out its own label and has no separate content view.
        return null;
    }
}
