/*
 * Shows a post's text in one TextView inset by the horizontal padding. setModel pulls the text out
 * of the card data with textOf. onMeasure sizes the view to the padded width and lets it grow to
 * fit its lines. onLayout places it at the top, with mGap left below. Subclasses restyle mTextView
 * and reuse this measuring and layout.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.CardModel;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * The text of a post: the card's data, or its "text" when the data is JSON; long texts are cut
 * after eight lines.
 */
public class WaGroupStreamCombinationTextCard extends WaGroupStreamCombinationBasicCard {

    /**
     * Protected so subclasses can restyle it; getContent returns it.
     */
    protected final TextView mTextView;

    public WaGroupStreamCombinationTextCard(Context context) {
        super(context);
        mTextView = new TextView(context);
        mTextView.setTextSize(15);
        mTextView.setTextColor(0xFF424242);
        mTextView.setLineSpacing(LayoutUtil.dp(3), 1f);
        mTextView.setMaxLines(8);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTextView);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        mTextView.setText(textOf(model.getData()));
    }

    /** The "text" of JSON data, else the data itself. */
    static String textOf(String data) {
        if (data == null) {
            return "";
        }
        // Only data that looks like a JSON object after trimming is parsed: {"text":"hi"} gives
        // hi, while {"bg":"#FF0000"} has no text key and shows the whole string.
        if (data.trim().startsWith("{")) {
            try {
                return new JSONObject(data).optString("text", data);
            } catch (Exception e) {
                return data;
            }
        }
        return data;
    }

    @Override
    public View getContent() {
        return mTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mTextView.measure(MeasureSpec.makeMeasureSpec(width - mPaddingX * 2, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        setMeasuredDimension(width, mTextView.getMeasuredHeight() + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(mTextView, mPaddingX, 0);
    }
}
