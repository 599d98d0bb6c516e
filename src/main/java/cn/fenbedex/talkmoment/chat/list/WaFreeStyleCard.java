/*
 * Hosts a ready-made FrameLayout taken from the model's mDataModel and sizes itself to it, giving
 * the chat list a card whose content is built elsewhere.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.widget.FrameLayout;

import unnamed.LayoutUtil;

public class WaFreeStyleCard extends WaChatBasicCard
{
    private FrameLayout mContent;

    public WaFreeStyleCard(Context context)
    {
        super(context, "free_style");

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;

        // Height is the content's measured height, or zero before any model is set.
        if (mContent != null) {
            mContent.measure(widthMeasureSpec, heightMeasureSpec);
            height = mContent.getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (mContent != null) {
            LayoutUtil.layoutAt(mContent, 0, 0);
        }

    }

    @Override
    public void setModel(CardModel model)
    {
        super.setModel(model);

        // Drops the previous content first. The new view must have no parent, since addView
        // rejects a child that already has one.
        this.removeAllViews();

        mContent = (FrameLayout) model.mDataModel;
        this.addView(mContent);
    }

    @Override
    public FrameLayout getContent()
    {
        return null;
    }
}
