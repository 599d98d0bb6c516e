/*
 * Chat item that shows message text on one ellipsized line over a bubble background. bindModel
 * chooses the bubble drawable and padding from message.normal, sets offset and requests layout.
 * TextContent.onMeasure reads offset both to narrow the text and to widen itself, so it picks up a
 * new offset only after bindModel. For normal messages, half of iconSize is reserved at the end.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public class TextChatBar extends ChatBarItem {

    public TextChatBar(@NonNull Context context, OnItemClickListener listener) {
        super(context, listener);
        contentView = new TextContent(context);

        // These paddings are read once from dimension resources.
        paddingH = LayoutUtil.getDimen(R.dimen.chat_text_bar_padding_h);
        paddingV = LayoutUtil.getDimen(R.dimen.chat_text_bar_padding_v);
        paddingEnd = LayoutUtil.getDimen(R.dimen.chat_item_icon_margin);
    }

    @Override
    protected void bindModel(ChatMessage message) {
        text.setText(message.text);
        if (message.normal) {
            // Example: with iconSize 40, offset is 20 and the text's end padding becomes
            // paddingEnd + 20.
            offset = iconSize / 2;
            bubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_text_bar_bg_dark));
            text.setPadding(paddingH, paddingV, paddingEnd + iconSize / 2, paddingV);
        } else {
            offset = 0;
            bubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_text_bar_bg));
            text.setPadding(paddingH, paddingV, paddingH, paddingV);
        }
        // Padding and offset changes only take effect on a new measure.
        requestLayout();
    }

    @Override
    protected View getContent() {
        return contentView;
    }

    class TextContent extends FrameLayout {

        public TextContent(@NonNull Context context) {
            super(context);

            bubble = new View(context);
            addView(bubble);

            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutUtil.getDimen(R.dimen.chat_text_bar_text_size));
            text.setTextColor(LayoutUtil.getColor(R.color.chat_text_bar_text));
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
            addView(text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: 600 px available with offset 20 lets the text take at most 580 px.
            int width = MeasureSpec.getSize(widthMeasureSpec) - offset;
            // A height spec of 0 is UNSPECIFIED, so the text takes its natural single-line height.
            text.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);

            int w = text.getMeasuredWidth();
            int h = text.getMeasuredHeight();

            // The bubble matches the text's size, padding included, so its drawable sits right
            // behind the text.
            LayoutUtil.measureExactly(bubble, w, h);

            // Both children sit at 0,0, so the offset strip at the end stays empty.
            setMeasuredDimension(w + offset, h);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            // The bubble was added first, so it is drawn beneath the text.
            LayoutUtil.layoutAt(bubble, 0, 0);
            LayoutUtil.layoutAt(text, 0, 0);
        }
    }

    private TextContent contentView;

    private View bubble;
    private int paddingH;
    private int paddingV;
    private int paddingEnd;

    private TextView text;
    /**
     * This is written by bindModel and read by TextContent.onMeasure.
     */
    private int offset;
}
