/*
 * Keeps one item of its model list selected when selection goes through setSelected. Selecting an
 * item first clears every other selected item, and each change goes to the selection listener
 * before the whole list redraws. Rows come from getSelectItemView and call back into setSelected
 * through switchSelect.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * A list of which one item at a time is selected: selecting an item unselects the one before.
 */
public abstract class WaSelectRecycleView<T extends Selectable> extends WaRecycleView<T> {

    private OnSelectChangedListener selectChangedListener;

    public WaSelectRecycleView(Context context) {
        super(context);
    }

    protected abstract WaSelectBaseRecycleItem<T> getSelectItemView(ViewGroup parent, int type);

    @Override
    protected WaBaseRecycleItem<T> getItemView(ViewGroup parent, int viewType) {
        return getSelectItemView(parent, viewType);
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener) {
        selectChangedListener = listener;
    }

    /** Sets the item's selection, unselecting the others when it is selected, and redraws. */
    public void setSelected(T item, boolean selected) {
        // Unselecting changes only this item; the others keep their state.
        if (selected) {
            for (T other : getModelList()) {
                if (other != item && other.isSelected()) {
                    other.setSelected(false);
                    notifySelectChanged(other, false);
                }
            }
        }
        item.setSelected(selected);
        notifySelectChanged(item, selected);
        // Rows show the selection held by their models when rebound, so a full redraw updates
        // every row on screen.
        mAdapter.notifyDataSetChanged();
    }

    private void notifySelectChanged(T item, boolean selected) {
        if (selectChangedListener != null) {
            selectChangedListener.onSelectChanged(item, selected);
        }
    }

    /**
     * Returns a new list in model order; it holds more than one item only if models were marked
     * outside setSelected.
     */
    public List<T> getSelectModels() {
        List<T> selected = new ArrayList<>();
        for (T item : getModelList()) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }
}
