package cn.fenbedex.talkmoment.group;

import android.content.Context;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.GlideRecycleInterface;

/**
 * Base of the cards of a group stream: a CardData row of one view type (the type under which
 * WaGroupStreamListView registers the class), bound to the list's bridge. release drops what the
 * card loaded; subclasses add to it.
 */
public class WaGroupStreamBasicCard extends WaBaseRecycleItem<CardData> implements GlideRecycleInterface {

    protected final int mType;
    protected GroupListBridge mStreamListBridge;

    public WaGroupStreamBasicCard(Context context, int type) {
        super(context);
        mType = type;
    }

    public void setStreamListBridge(GroupListBridge bridge) {
        mStreamListBridge = bridge;
    }

    @Override
    public void release() {
    }
}
