package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

/**
 * A row of a selectable list: it shows its model's selection and can switch it.
 */
public class WaSelectBaseRecycleItem<T extends Selectable> extends WaBaseRecycleItem<T> {

    public WaSelectBaseRecycleItem(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onModelChanged(T model) {
        onSelectChanged(model.isSelected());
    }

    /** Selects the model, or unselects it; the list keeps the other rows in step. */
    @SuppressWarnings("unchecked")
    protected void switchSelect() {
        if (mModel == null) {
            return;
        }
        boolean selected = !mModel.isSelected();
        if (getParent() instanceof WaSelectRecycleView) {
            ((WaSelectRecycleView<T>) getParent()).setSelected(mModel, selected);
        } else {
            mModel.setSelected(selected);
            onSelectChanged(selected);
        }
    }

    /** Shows the selection; rows override it. */
    protected void onSelectChanged(boolean selected) {
    }
}
