package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.INoProGuard;

import unnamed.Releasable;
import unnamed.StringUtils;

/**
 * Base row view of a WaRecycleView: it holds one model, redraws itself from each model it is
 * given and passes taps to the item-click listener.
 */
public class WaBaseRecycleItem<T> extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, INoProGuard, Releasable {
    public T mModel;
    private WaRecycleView.OnItemClickListener mItemClickListener;

    public WaBaseRecycleItem(@NonNull Context context) {
        super(context);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /** True while onModelChanged runs, for rows whose onModelChanged binds through setModel. */
    private boolean binding;

    /**
     * Rows are rebound whenever their list changes, so the same model given again is redrawn too.
     * A null model is stored without a redraw, and so is one given while the row redraws.
     */
    public void setModel(T model) {
        mModel = model;
        if (model != null && !binding) {
            binding = true;
            try {
                onModelChanged(model);
            } finally {
                binding = false;
            }
        }
    }

    public T getModel() {
        return mModel;
    }

    protected void onModelChanged(T model) {
    }

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (StringUtils.shouldIgnoreClick()) {
            return;
        }
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(mModel, view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void release() {
    }
}
