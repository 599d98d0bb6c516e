/*
 * Horizontal row of joined groups whose item views are MyJoinedGroupItem cards tied to the owning
 * page, so each card can call that page's getGroups when its popup reports a refresh.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

class WaFansGroupPage$5 extends WaMyGroupsHorizantalRecyclerView {
    final WaFansGroupPage this$0;

    WaFansGroupPage$5(WaFansGroupPage page, Context context) {
        super(context);
        this.this$0 = page;
    }

    @Override
    public WaBaseRecycleItem getItemView() {
        return this.this$0.new MyJoinedGroupItem(getContext());
    }
}
