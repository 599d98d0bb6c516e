/*
 * Lays out one fixed-height form row by hand, with a name label at the left edge and a value view
 * at the right edge, both centred vertically. Subclasses swap the right-hand view through
 * setValueView, and setValue writes text only while that view is a TextView.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * A setting row of the activity and vote forms: its name on the left, its value on the right.
 */
public class TextSettingItem extends ViewGroup {

    protected final TextView descView;
    protected View valueView;

    public TextSettingItem(Context context) {
        super(context);
        descView = new TextView(context);
        descView.setTextSize(15);
        descView.setTextColor(0xff424242);
        addView(descView);

        TextView value = new TextView(context);
        value.setTextSize(15);
        value.setTextColor(0xffa6a6a6);
        setValueView(value);
    }

    /** Puts the view on the right side in place of the value text. */
    protected void setValueView(View view) {
        // Removing the previous view first keeps the row at exactly two children, so a subclass's
        // view drops the constructor's default text view.
        if (valueView != null) {
            removeView(valueView);
        }
        valueView = view;
        addView(view);
    }

    public void setDesc(String desc) {
        descView.setText(desc);
    }

    public void setValue(String value) {
        if (valueView instanceof TextView) {
            ((TextView) valueView).setText(value);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED, so each child takes its natural size; the row's width comes
        // from the parent and its height is a fixed 48 dp whatever the children need.
        descView.measure(0, 0);
        valueView.measure(0, 0);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), LayoutUtil.dp(48));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = getMeasuredHeight();
        LayoutUtil.layout(descView, 0, (height - descView.getMeasuredHeight()) / 2);
        LayoutUtil.layout(valueView, getMeasuredWidth() - valueView.getMeasuredWidth(),
                (height - valueView.getMeasuredHeight()) / 2);
    }
}
