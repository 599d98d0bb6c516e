/*
 * Recycler view for WaFansGroupListView that picks a section header, the create-group footer or a
 * group item for each position. The footer is an inner class of the owner, so the owner is kept to
 * construct it.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class FansGroupListRecycleView extends WaRecycleView<FansGroupModel> {

    final WaFansGroupListView owner;

    FansGroupListRecycleView(WaFansGroupListView owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new WaFansGroupListHeaderView(parent.getContext());
        } else if (viewType == 2) {
            return owner.new FooterView(parent.getContext());
        } else {
            return new WaSelfFansGroupListItemView(parent.getContext());
        }
    }

    @Override
    protected int getViewType(int position) {
        // The last position is always the footer (type 2), tested before isTitle, so the blank
        // model appended at the end shows as the footer; isTitle rows get type 1 and all others
        // type 0.
        if (position == mAdapter.size() - 1) {
            return 2;
        } else if (mAdapter.get(position).isTitle) {
            return 1;
        }
        return 0;
    }
}
