package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

/**
 * Hears each change of an item's selection in a selectable list.
 */
public interface OnSelectChangedListener {
    void onSelectChanged(Selectable item, boolean selected);
}
