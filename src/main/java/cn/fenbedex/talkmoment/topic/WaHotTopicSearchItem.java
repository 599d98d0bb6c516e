/*
 * Search-result row that shows one hot topic name in a single-line text view. With no search text
 * the name is shown wrapped in # signs. Otherwise the first occurrence of the search text is
 * coloured blue, and a name that lacks it is shown plain without the # signs. The row is a fixed
 * 45dp tall, with the text inset by the default padding on both sides.
 */
package cn.fenbedex.talkmoment.topic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;

public class WaHotTopicSearchItem extends WaBaseRecycleItem<WaHotTopicModel>{
    private static final int TEXT_PADDING = 16;
    private static final int SEARCH_TOPIC_ITEM_HEIGHT = 45;


    private TextView mTopicTextView;
    private int mTextPadding = LayoutUtil.getDefaultPadding();
    private int mItemHeight = LayoutUtil.dpToPx(SEARCH_TOPIC_ITEM_HEIGHT);

    public WaHotTopicSearchItem(@NonNull Context context) {
        super(context);


        mTopicTextView = new TextView(context);
        mTopicTextView.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        mTopicTextView.setTextColor(0xff424242);
        mTopicTextView.setTextSize(15);
        mTopicTextView.setSingleLine(true);
        addView(mTopicTextView);

    }

    @Override
    protected void onModelChanged(WaHotTopicModel model) {


        String title = mModel.mName;

        String key = model.mSelectStr;
        if (key == null || "".equals(key)){
            mTopicTextView.setText("#"+title+"#");
        }
        else {
            // The match is case-sensitive and takes the first occurrence: title "news today" with
            // key "today" gives index 5, so characters 5 to 10 are coloured.
            int index = title.indexOf(key);
            if (index == -1) {
                mTopicTextView.setText(title);
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder(title);

                // highlight the matched part of the title
                if (Math.min(index + key.length(), title.length()) >= Math.min(index, title.length())) {
                    ForegroundColorSpan span = new ForegroundColorSpan(0xff117bfd);
                    builder.setSpan(span, Math.min(index, title.length()), Math.min(index + key.length(), title.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                mTopicTextView.setText(builder);
            }
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int itemHeight = mItemHeight;
        // Text width is the given width less padding on each side; the height is fixed and ignores
        // heightMeasureSpec.
        LayoutUtil.setViewSize(mTopicTextView, width - mTextPadding * 2, itemHeight);
        setMeasuredDimension(width, itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text starts at the left padding and at the top, filling the row height.
        LayoutUtil.setViewPosition(mTopicTextView, mTextPadding, 0);
    }
}
