package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.home.user.ugc.WaTodoListView;

import unnamed.LayoutUtil;

/**
 * A post's todo list: its title and items, ticked when done.
 */
public class WaGroupStreamCombinationTodoCard extends WaGroupStreamCombinationBasicCard {

    private final TextView mTitleView;
    private final WaTodoListView mListView;

    public WaGroupStreamCombinationTodoCard(Context context) {
        super(context);
        mTitleView = new TextView(context);
        mTitleView.setTextSize(16);
        mTitleView.setTextColor(0xFF222222);
        mTitleView.getPaint().setFakeBoldText(true);
        addView(mTitleView);
        mListView = new WaTodoListView(context);
        addView(mListView);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        if (model.getDataModel() instanceof WaTodoListView.WaTodoListModel) {
            WaTodoListView.WaTodoListModel todo = (WaTodoListView.WaTodoListModel) model.getDataModel();
            mTitleView.setText(todo.getTitle());
            // A null or empty title is GONE, so the list moves up to the top of the card.
            mTitleView.setVisibility(todo.getTitle() == null || todo.getTitle().isEmpty() ? GONE : VISIBLE);
            mListView.setModel(todo);
        }
    }

    @Override
    public View getContent() {
        return mListView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int spec = MeasureSpec.makeMeasureSpec(width - mPaddingX * 2, MeasureSpec.EXACTLY);
        int height = 0;
        if (mTitleView.getVisibility() != GONE) {
            mTitleView.measure(spec, MeasureSpec.UNSPECIFIED);
            height += mTitleView.getMeasuredHeight() + LayoutUtil.dp(4);
        }
        mListView.measure(spec, MeasureSpec.UNSPECIFIED);
        // Example: a 40px title plus 4dp plus the list's height plus mGap; without a title only
        // the list and mGap count.
        setMeasuredDimension(width, height + mListView.getMeasuredHeight() + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;
        if (mTitleView.getVisibility() != GONE) {
            LayoutUtil.layout(mTitleView, mPaddingX, 0);
            // Starts the list 4dp below the title, the same gap onMeasure added.
            y = mTitleView.getBottom() + LayoutUtil.dp(4);
        }
        LayoutUtil.layout(mListView, mPaddingX, y);
    }
}
