package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * A text message: a bubble as wide as its text, blue for the user's own messages (on the right),
 * white for the others'. The data is the text, or JSON whose "text" it shows.
 */
public class WaTextCard extends WaChatBasicCard {

    protected final TextView mText;
    private final TextBubble mBubble;
    private final GradientDrawable mBackground = new GradientDrawable();

    public WaTextCard(Context context) {
        super(context, "text");
        mText = new TextView(context);
        mText.setTextSize(15);
        mText.setTextColor(0xFF222222);
        mText.setPadding(LayoutUtil.dp(12), LayoutUtil.dp(9), LayoutUtil.dp(12), LayoutUtil.dp(9));
        mText.setTextIsSelectable(false);
        mBackground.setCornerRadius(LayoutUtil.dp(8));
        mText.setBackgroundDrawable(mBackground);
        mBubble = new TextBubble(context);
        mBubble.addView(mText);
    }

    @Override
    public ViewGroup getContent() {
        return mBubble;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        if (mIsSameModel) {
            return;
        }
        mText.setText(textOf(model.getData()));
        boolean own = mStateModel != null && mStateModel.isGravityRight();
        mBackground.setColor(own ? 0xFFD6E8FF : 0xFFFFFFFF);
    }

    /** The text of the data: its "text" when it is JSON, else the data itself. */
    static String textOf(String data) {
        if (data == null) {
            return "";
        }
        String trimmed = data.trim();
        if (trimmed.startsWith("{")) {
            try {
                return new JSONObject(trimmed).optString("text", data);
            } catch (Exception e) {
                return data;
            }
        }
        return data;
    }

    /** Sizes to the text, at most as wide as the card allows. */
    private class TextBubble extends FrameLayout {
        TextBubble(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int max = MeasureSpec.getSize(widthMeasureSpec);
            mText.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(mText.getMeasuredWidth(), mText.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layout(mText, 0, 0);
        }
    }
}
