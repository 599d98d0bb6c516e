/*
 * Draws a centered pill made of a background view, a grey description and a colored action text,
 * and the whole card can be tapped. Its texts come from a Pair in the model's extra data. The
 * first is the description and the second is the action label. startLoading swaps the label for a
 * loading message and blocks taps. stopLoading restores the label from mModel.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.ViewUtils;

public class WaActionCard extends WaChatBasicCard {
    private View      mBg;
    private TextView  mDescText;
    private TextView  mActionText;

    private int mSidePadding = ViewUtils.dp2px(12);
    private int mTopPadding  = ViewUtils.dp2px(4);

    /**
     * While true, updateText leaves the action text alone and taps are ignored, so the loading
     * message survives a rebind.
     */
    private boolean mIsLoading;

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        updateText(model);
    }

    private void updateText(CardModel model) {
        // The extra data must be a Pair, and its generic types are not checked by this cast.
        Pair<CharSequence, CharSequence> textPair = (Pair<CharSequence, CharSequence>) model.getExtraData();
        mDescText.setText(textPair.first);
        mDescText.requestLayout();

        if(!mIsLoading) {
            mActionText.setText(textPair.second);
            mActionText.requestLayout();
        }
    }

    public WaActionCard(Context context) {
        super(context, "action");

        mBg = new View(context);
        mBg.setBackgroundResource(R.drawable.action_card_bg);
        this.addView(mBg);

        mDescText = new TextView(context);
        mDescText.setTextSize(12);
        mDescText.setTextColor(0xFF808080);
        this.addView(mDescText);

        mActionText = new TextView(context);
        mActionText.setTextSize(12);
        mActionText.setTextColor(ViewUtils.getColor(R.color.wa_color_main));
        this.addView(mActionText);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsLoading == true)
                    return;

                // Hands the tap to mListBridge as action 13 with this card.
                mListBridge.onAction(13, WaActionCard.this);
            }
        });

    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // A 0 spec is UNSPECIFIED with size 0, so each text takes its natural size.
        mDescText.measure(0, 0);
        mActionText.measure(0, 0);

        // Example: with 12 dp padding at density 2 (24 px), texts 100 px and 60 px wide give a
        // background 100 + 60 + 48 = 208 px wide.
        int bgWidth = mDescText.getMeasuredWidth() + mActionText.getMeasuredWidth() + mSidePadding * 2;
        int bgHeight = Math.max(mDescText.getMeasuredHeight(), mActionText.getMeasuredHeight()) + mTopPadding * 2;

        ViewUtils.measureView(mBg, bgWidth, bgHeight);
        // The card takes the full offered width and adds another mTopPadding above and below the
        // background.
        this.setMeasuredDimension(measuredWidth, bgHeight + mTopPadding * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int bgLeft = (  getMeasuredWidth() - mBg.getMeasuredWidth() ) / 2;
        int bgTop = mTopPadding;
        ViewUtils.layoutView(mBg, bgLeft, bgTop);


        int descLeft = mBg.getLeft() + mSidePadding;
        // The card is the background height plus 2 * mTopPadding, and the background sits at
        // mTopPadding, so centering in the card also centers the text in the background.
        int descTop = (getMeasuredHeight() - mDescText.getMeasuredHeight()) / 2;

        ViewUtils.layoutView(mDescText, descLeft, descTop);

        // The action text starts exactly where the description ends, with no gap.
        int actionLeft = descLeft + mDescText.getMeasuredWidth();
        int actionTop  = (getMeasuredHeight() - mActionText.getMeasuredHeight()) / 2;

        ViewUtils.layoutView(mActionText, actionLeft, actionTop);
    }

    @Override
    protected void onModelChanged(CardModel model) {
    }

    public void startLoading() {
        mActionText.setText("正在加载中...");
        mIsLoading = true;
    }

    public void stopLoading() {
        // The flag must be cleared before updateText, or updateText would skip the action text and
        // the loading message would stay.
        mIsLoading = false;
        updateText(mModel);
    }
}
