/*
 * A WaRecycleView of AtMember entries in which each row is a WaAtMenberListItemView built from the
 * parent's context.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.lab.at.atMemberList.AtMember;
import cn.fenbedex.talkmoment.lab.at.atMemberList.WaAtMenberListItemView;

class AtMemberRecycleView extends WaRecycleView<AtMember> {
    public AtMemberRecycleView(Context context) {
        super(context);
    }

    @Override
    protected WaBaseRecycleItem<AtMember> getItemView(ViewGroup viewGroup, int viewType) {
        return new WaAtMenberListItemView(viewGroup.getContext());
    }
}
