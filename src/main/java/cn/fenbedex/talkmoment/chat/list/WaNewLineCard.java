/*
 * Draws a time divider row: setModel puts the row's data into a centred grey label, and the card
 * is as tall as the label plus 8 dp above and below it.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A divider between messages far apart in time: its data (the time) centred in grey.
 */
public class WaNewLineCard extends WaChatBasicCard {

    private final TextView mLabel;

    public WaNewLineCard(Context context) {
        super(context, "new_line");
        mLabel = new TextView(context);
        mLabel.setTextSize(11);
        mLabel.setTextColor(0xFFA0A0A0);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        mLabel.setText(model.getData());
    }

    @Override
    public ViewGroup getContent() {
        // There is no content view, since the label is added straight to this card.
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The label is measured without limits, so a long text is not wrapped to the card's width.
        mLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mLabel.getMeasuredHeight() + LayoutUtil.dp(16));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The 8 dp top offset is half of the 16 dp added to the height, which centres the label
        // vertically.
        LayoutUtil.layout(mLabel, LayoutUtil.centerOffset(getMeasuredWidth(), mLabel.getMeasuredWidth()), LayoutUtil.dp(8));
    }
}
