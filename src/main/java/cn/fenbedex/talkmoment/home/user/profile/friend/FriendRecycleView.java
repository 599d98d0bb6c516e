/*
 * A recycler view for the friend list that builds a WaFriendItem for every row, whatever the view
 * type, and keeps a reference to the FriendListView that created it.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class FriendRecycleView extends WaRecycleView<WaUserInfoModel> {
    final FriendListView listView;

    FriendRecycleView(FriendListView view, Context context) {
        super(context);
        listView = view;
    }

    @Override
    protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
        return new WaFriendItem(getContext());
    }
}
