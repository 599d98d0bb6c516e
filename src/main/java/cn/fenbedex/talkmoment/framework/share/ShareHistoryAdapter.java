/*
 * Recycler list for share history models. It creates one WaShareHistoryItem view for each row and
 * does not keep the ShareHistoryView it is given.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class ShareHistoryAdapter extends WaRecycleView<WaShareHistoryModel> {


    ShareHistoryAdapter(ShareHistoryView shareHistoryView, Context context) {
        super(context);
    }

    @Override
    protected WaBaseRecycleItem<WaShareHistoryModel> getItemView(ViewGroup parent, int viewType) {
        return new WaShareHistoryItem(parent.getContext());
    }
}
