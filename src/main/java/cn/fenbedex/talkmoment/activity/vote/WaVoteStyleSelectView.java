/*
 * A dialog body: a white rounded card with a centred title above a select list of VoteChoice rows.
 * The owner fills the list through setInitModels and hears taps through
 * setOnSelectChangedListener, and both calls go straight to the list. Each row toggles its own
 * selection on a tap and shows a tick while it is selected. The width is capped at 300dp, and the
 * height stacks the title and the list with 16dp above, between and below them.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.OnSelectChangedListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectRecycleView;

import unnamed.LayoutUtil;

/**
 * Picker of the vote type ("投票类型"), shown as a dialog: one row per choice, the current one
 * ticked; tapping a row selects it.
 */
public class WaVoteStyleSelectView extends ViewGroup {

    private final TextView titleView;
    private final WaSelectRecycleView<VoteChoice> listView;

    public WaVoteStyleSelectView(Context context) {
        super(context);
        // Paints the white background with 8dp rounded corners.
        LayoutUtil.setRoundBackground(this, 0xffffffff, LayoutUtil.dp(8));

        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(0xff424242);
        titleView.setText("投票类型");
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        // The anonymous subclass supplies the row view, and every view type gets a ChoiceItem
        // because type is not looked at.
        listView = new WaSelectRecycleView<VoteChoice>(context) {
            @Override
            protected WaSelectBaseRecycleItem<VoteChoice> getSelectItemView(ViewGroup parent, int type) {
                return new ChoiceItem(getContext());
            }
        };
        addView(listView);
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener) {
        listView.setOnSelectChangedListener(listener);
    }

    public void setInitModels(ArrayList<VoteChoice> choices) {
        // Replaces whatever the list held with these choices.
        listView.getAdapter().replaceWith(choices);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the offered width and 300dp. For example, at density 3 a 1080px
        // spec gives min(1080, 900) = 900.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), LayoutUtil.dp(300));
        int padding = LayoutUtil.dp(16);
        // A height spec of 0 is size 0 with mode UNSPECIFIED, so the title and the list each take
        // their natural height.
        titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // Three paddings frame the two views. At density 3, with a 60px title and a 432px list,
        // the height is 48 + 60 + 48 + 432 + 48 = 636.
        setMeasuredDimension(width, padding + titleView.getMeasuredHeight() + padding + listView.getMeasuredHeight() + padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutUtil.dp(16);
        // The title is placed at x 0 at the full card width, so its text is centred only by its
        // gravity.
        LayoutUtil.layout(titleView, 0, padding);
        // The list's top comes from the title's bottom, so the title has to be laid out first.
        LayoutUtil.layout(listView, 0, titleView.getBottom() + padding);
    }

    /** A row: the choice's label, ticked when selected. */
    static class ChoiceItem extends WaSelectBaseRecycleItem<VoteChoice> {
        private final TextView labelView;
        private final TextView checkView;

        ChoiceItem(Context context) {
            super(context);
            labelView = new TextView(context);
            labelView.setTextSize(15);
            labelView.setTextColor(0xff424242);
            addView(labelView);
            checkView = new TextView(context);
            checkView.setTextSize(15);
            checkView.setTextColor(0xff117bfd);
            checkView.setText("✓");
            addView(checkView);
            // Any tap on the row toggles its selection through switchSelect.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchSelect();
                }
            });
        }

        @Override
        protected void onModelChanged(VoteChoice model) {
            // The label is set before the base class handles the new model.
            labelView.setText(model.label);
            super.onModelChanged(model);
        }

        @Override
        protected void onSelectChanged(boolean selected) {
            // INVISIBLE instead of GONE keeps the tick measured and placed, so rows keep the same
            // layout whether ticked or not.
            checkView.setVisibility(selected ? VISIBLE : INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both specs are 0, which means UNSPECIFIED, so the label and the tick take their
            // natural size.
            labelView.measure(0, 0);
            checkView.measure(0, 0);
            // Every row is a fixed 48dp high and as wide as its parent offers.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), LayoutUtil.dp(48));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int padding = LayoutUtil.dp(16);
            // The label sits 16dp from the left and is centred vertically.
            LayoutUtil.layout(labelView, padding, (getMeasuredHeight() - labelView.getMeasuredHeight()) / 2);
            // The tick is right-aligned 16dp from the edge and also centred vertically.
            LayoutUtil.layout(checkView, getMeasuredWidth() - padding - checkView.getMeasuredWidth(),
                    (getMeasuredHeight() - checkView.getMeasuredHeight()) / 2);
        }
    }
}
