package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

/**
 * A model that a selectable list can mark as chosen.
 */
public interface Selectable {
    void setSelected(boolean selected);

    boolean isSelected();
}
