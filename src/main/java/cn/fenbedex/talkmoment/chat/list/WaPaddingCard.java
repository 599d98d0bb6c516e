/*
 * Reserves blank vertical space in a list: setModel reads the row's data as a number of dp, and
 * the card measures to the full width at that height, with no children to lay out.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.ViewGroup;

import unnamed.LayoutUtil;

/**
 * Empty space in a list: as many dp high as its data says, 16 when it says none.
 */
public class WaPaddingCard extends WaChatBasicCard {

    private int mHeight = LayoutUtil.dp(16);

    public WaPaddingCard(Context context) {
        super(context, "padding");
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        try {
            // Trimmed so data such as " 24 " still parses; null data or a non-number throws a
            // RuntimeException, and the height falls back to 16 dp.
            mHeight = LayoutUtil.dp(Integer.parseInt(model.getData().trim()));
        } catch (RuntimeException e) {
            mHeight = LayoutUtil.dp(16);
        }
        // Needed because the new height takes effect only through a fresh onMeasure.
        requestLayout();
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
