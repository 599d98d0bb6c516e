/*
 * Recycler view whose every row is a WaSelfFansGroupViewItem bound to a FansGroupModel, built with
 * a context kept apart from the base view's.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class FansGroupListView$2 extends WaRecycleView<FansGroupModel> {
	final FansGroupListView this$0;
	final Context val$context;

	/**
	 * The second argument goes to the base view and the third is kept only for building rows; the
	 * two may differ.
	 */
	FansGroupListView$2(final FansGroupListView outer, final Context context, final Context itemContext) {
		super(context);
		this.this$0 = outer;
		this.val$context = itemContext;
	}

	@Override
	protected WaBaseRecycleItem<FansGroupModel> getItemView(final ViewGroup viewGroup, final int viewType) {
		return new WaSelfFansGroupViewItem(this.val$context);
	}
}
