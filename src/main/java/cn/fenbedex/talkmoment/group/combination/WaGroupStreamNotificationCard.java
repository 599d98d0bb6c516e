/*
 * Shows a group event as one grey, centred line. setModel builds the text from the data's name
 * followed by its event when the data is JSON, and keeps the raw data otherwise. The card reserves
 * mGap above and below the text.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.CardModel;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * A group event in the stream (someone joined, a title was granted...): who and what, in grey
 * and centred.
 */
public class WaGroupStreamNotificationCard extends WaGroupStreamCombinationBasicCard {

    private final TextView mEventView;

    public WaGroupStreamNotificationCard(Context context) {
        super(context);
        mEventView = new TextView(context);
        mEventView.setTextSize(13);
        mEventView.setTextColor(0xFF909090);
        mEventView.setGravity(Gravity.CENTER);
        addView(mEventView);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        String text = model.getData();
        try {
            JSONObject json = new JSONObject(model.getData());
            // Missing keys read as empty strings, so the two parts are joined with no separator,
            // and JSON with neither key shows nothing.
            text = json.optString("name") + json.optString("event");
        } catch (Exception e) {
            // plain text data shows as it is
        }
        mEventView.setText(text);
    }

    @Override
    public View getContent() {
        return mEventView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mEventView.measure(MeasureSpec.makeMeasureSpec(width - mPaddingX * 2, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        // Twice mGap: one above, matching the mGap offset in onLayout, and one below.
        setMeasuredDimension(width, mEventView.getMeasuredHeight() + mGap * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(mEventView, mPaddingX, mGap);
    }
}
