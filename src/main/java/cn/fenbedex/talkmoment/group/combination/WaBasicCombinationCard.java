package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.group.GroupListBridge;

/**
 * Base for the combination cards. It keeps the bound CardModel in mModel and a GroupListBridge
 * that the list owner sets. Release does nothing at this level.
 */
public abstract class WaBasicCombinationCard extends WaBaseRecycleItem<CardModel> {

    protected GroupListBridge mListBridge;

    public WaBasicCombinationCard(@NonNull Context context) {
        super(context);

    }

    @Override
    protected void onModelChanged(CardModel model) {
        mModel = model;
    }

    public void setListBridge(GroupListBridge listBridge) {
        mListBridge = listBridge;
    }

    @Override
    public void release() {

    }
}
