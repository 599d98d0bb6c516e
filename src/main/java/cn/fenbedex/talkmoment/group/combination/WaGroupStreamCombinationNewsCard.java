/*
 * Shows a link card with text inside the stream card. Model changes go straight to the LinkCard,
 * setModel also sets its text, and measure and layout leave an 8dp margin on each side.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.View;

import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;

import unnamed.LayoutUtil;

public class WaGroupStreamCombinationNewsCard extends WaGroupStreamCombinationBasicCard {

    private LinkCard mContentView;

    public WaGroupStreamCombinationNewsCard(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);
        mContentView = new LinkCard(context);
        addView(mContentView);
    }

    @Override
    protected void onModelChanged(CardModel model) {
        // Does not call super; it stores the model in the same field and passes it to the link
        // card.
        mModel = model;
        mContentView.setModel(mModel);
    }

    @Override
    public View getContent() {
        return mContentView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtil.setSize(mContentView, width - LayoutUtil.dp(16), 0);

        setMeasuredDimension(width, 0 + mContentView.getMeasuredHeight() + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.setPosition(mContentView, LayoutUtil.dp(8), 0);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        // The casts require a ChatCard model whose data model is an AudioDataModel, or a
        // ClassCastException is thrown. A null text leaves the previous text in place.
        String text = ((AudioDataModel) ((ChatCard) model.getModel()).getDataModel()).text;
        if (text != null) {
            mContentView.setText(text);
        }
    }

    @Override
    public void release() {
        super.release();
        mContentView.clearImage();
    }
}
