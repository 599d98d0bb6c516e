/*
 * Abstract base for combination cards shown as recycler items over a CardModel. It remembers the
 * latest model, keeps a list bridge handed in from outside, and lets callers switch tap and
 * long-press handling per card.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.group.GroupListBridge;

public abstract class WaBasicCombinationCard extends WaBaseRecycleItem<CardModel> {

    protected GroupListBridge mListBridge;
    /**
     * Starts true, so taps pass through to the item-click handling until this is turned off.
     */
    private boolean itemClickable = true;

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

    /** A card that is not item-clickable passes no tap on itself to its item-click listener. */
    public void setItemClickable(boolean clickable) {
        itemClickable = clickable;
    }

    public void setItemLongClickable(boolean clickable) {
        // Uses the View's own long-clickable flag, so no field here tracks it.
        setLongClickable(clickable);
    }

    @Override
    public void onClick(View view) {
        if (itemClickable) {
            super.onClick(view);
        }
    }

    @Override
    public void release() {

    }
}
