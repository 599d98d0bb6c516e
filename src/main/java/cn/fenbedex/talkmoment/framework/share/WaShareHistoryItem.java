/*
 * Shows one share-history entry as a single padded line of text; the recycle item base hands it
 * each model, and onModelChanged writes that model's title.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;

/**
 * A row of the share history: the title of what was shared.
 */
public class WaShareHistoryItem extends WaBaseRecycleItem<WaShareHistoryModel> {

    private final TextView titleView;

    public WaShareHistoryItem(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setTextColor(0xFF424242);
        titleView.setPadding(LayoutUtil.dp(16), LayoutUtil.dp(12), LayoutUtil.dp(16), LayoutUtil.dp(12));
        addView(titleView);
    }

    @Override
    protected void onModelChanged(WaShareHistoryModel model) {
        // Only mTitle is shown; the share counts in mNumData are not read here.
        titleView.setText(model.mTitle);
    }
}
