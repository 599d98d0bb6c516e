/*
 * Fixed-height frame at the bottom of the chat list, holding a footer container and the checkbox
 * box. Measuring gives it the full offered width and the height passed at construction. Layout
 * centres the footer along the bottom edge and pins the checkbox to the top right.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.LayoutUtil;

public class ChatCardFrame extends ViewGroup {
    private FrameLayout mFooter;
    protected CardCheckBox mCheckBox;
    private int mFrameHeight;

    public void setCheckBoxBgHiden(boolean isHiden) {

        if (isHiden)
            mCheckBox.setVisibility(GONE);
        else
            mCheckBox.setVisibility(VISIBLE);
    }

    /** The frame after a chat list's last card, as high as the bars laid over the list's bottom. */
    public ChatCardFrame(Context context, int height) {
        super(context);
        mFrameHeight = height;
        mCheckBox = new CardCheckBox(context);
        setFooterContent(new FrameLayout(context));
    }

    public void setFooterContent(FrameLayout footer_) {
        // Everything is removed and the checkbox is added back after the new footer, so it stays
        // the last child and draws over the footer.
        removeAllViews();
        mFooter = footer_;
        addView(mFooter);
        addView(mCheckBox);
    }

    @Override
    protected void onMeasure(int i, int i1) {
        int width = View.MeasureSpec.getSize(i);
        setMeasuredDimension(width, mFrameHeight);
        LayoutUtil.measure(mFooter, width, mFrameHeight);
        // The checkbox gets its own fixed width but the frame's full height.
        LayoutUtil.measure(mCheckBox, mCheckBox.mCheckBoxWidth, mFrameHeight);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        LayoutUtil.layout(mFooter, (getMeasuredWidth() - mFooter.getMeasuredWidth()) / 2, getMeasuredHeight() - mFooter.getMeasuredHeight());
        LayoutUtil.layout(mCheckBox, getMeasuredWidth() - mCheckBox.getMeasuredWidth(), 0);
    }
}
