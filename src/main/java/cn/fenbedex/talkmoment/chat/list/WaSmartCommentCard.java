/*
 * Shows a row of suggested replies: a centred title above a flow of chips built from the card's
 * JSON data, drawn on a rounded background. Tapping a chip wraps its text in a room ChatMessage
 * and sends it through mListBridge as event 17. Taps that StringUtils reports as too fast are
 * dropped. The card draws and lays out its own children, so getContent returns null.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.bar.ChatBarItem;
import cn.fenbedex.talkmoment.chat.bar.ChatMessage;

import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaSmartCommentCard extends WaChatBasicCard {

    private View mContentBg;
    private TextView mTitle;
    private TopicFlowLayout mTipContent;
    /**
     * This field is declared here, so inside this class it hides any inherited mPadding.
     */
    int mPadding = LayoutUtil.dimen(R.dimen.padding_left);

    public WaSmartCommentCard(Context context) {
        super(context, "smart_comment");

        mContentBg = new View(context);
        mContentBg.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chat_room_bg));
        addView(mContentBg);

        mTitle = new TextView(context);
        mTitle.setText("我要回复");
        mTitle.setTextColor(this.getColor(R.color.color_ACACAC));
        mTitle.setTextSize(12);
        addView(mTitle);

        mTipContent = new TopicFlowLayout(context, new ChatBarItem.OnItemClickListener() {
            @Override
            public void onItemClick(ChatMessage item) {

                // Drops a tap that follows the previous one too quickly, so one chip is not sent
                // twice.
                if (StringUtils.isFastClick()) {
                    return;
                }
                // The chip's text goes to the room as the user's message (event 17).
                cn.fenbedex.talkmoment.chat.ChatMessage tip = new cn.fenbedex.talkmoment.chat.ChatMessage();
                tip.content = item.text;
                mListBridge.notifyEvent(17, tip);
            }
        });
        addView(mTipContent);

    }

    @Override
    public void setModel(CardModel model) {
        // This method skips super.setModel and stores the model itself, then rebuilds the chips
        // from the JSON data. requestLayout lets the height follow the new chip count.
        mModel = model;
        mTipContent.setDataFromJson(model.getData());
        requestLayout();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);

        // A spec of 0 means UNSPECIFIED with size 0, so the title is measured at its natural size.
        mTitle.measure(0, 0);

        int w = size - mPadding * 2;
        LayoutUtil.measure(mTipContent, w, 0);

        // The background covers the title, a gap of mPadding and the chips. The card adds
        // mPaddingY beneath for spacing from the next row.
        int h = mTitle.getMeasuredHeight() + mPadding + mTipContent.getMeasuredHeight();
        LayoutUtil.measure(mContentBg, w, h);

        setMeasuredDimension(size, h + mPaddingY);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = mPadding;
        LayoutUtil.layout(mContentBg, mPadding, 0);
        // The title is centred across the whole card width, not only the background, and starts
        // mPadding below the top.
        LayoutUtil.layout(mTitle, (getMeasuredWidth() - mTitle.getMeasuredWidth()) / 2, y);
        y += mTitle.getMeasuredHeight();
        LayoutUtil.layout(mTipContent, mPadding, y);
    }



    @Override
    public ViewGroup getContent() {
        return null;
    }
}
