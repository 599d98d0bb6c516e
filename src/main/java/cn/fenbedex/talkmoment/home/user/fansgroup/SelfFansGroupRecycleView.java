/*
 * A WaRecycleView of FansGroupModel whose rows are all WaSelfFansGroupViewItem, created with the
 * separate itemContext rather than the list's own context.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class SelfFansGroupRecycleView extends WaRecycleView<FansGroupModel> {

    final FansGroupTabLayout tabLayout;
    final Context itemContext;

    SelfFansGroupRecycleView(FansGroupTabLayout tabLayout, Context context, Context itemContext) {
        super(context);

        this.tabLayout   = tabLayout;
        this.itemContext = itemContext;
    }

    @Override
    protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
        // Every viewType yields the same row class, built with true as its second argument.
        return new WaSelfFansGroupViewItem(itemContext, true);
    }
}
