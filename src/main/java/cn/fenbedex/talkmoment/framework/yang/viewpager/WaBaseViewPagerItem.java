/*
 * Base page view that holds one model, calls onModelChanged when a new non-null model arrives,
 * forwards clicks to an item click listener, and reports attach and detach to an AttachListener
 * along with the current model. AttachAwareViewPager sets the listener and the model before it
 * adds the view, so the attach callback sees the fresh model.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.Releasable;
import unnamed.StringUtils;

public abstract class WaBaseViewPagerItem<T> extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, INoProGuard, Releasable {
    public T mModel;
    private WaRecycleView.OnItemClickListener mItemClickListener;
    private AttachListener mAttachedListener;

    public WaBaseViewPagerItem(@NonNull Context context) {
        super(context);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setModel(T model) {

        // Identity check: rebinding the same object, as a recycled item may be given, does no
        // work.
        if (mModel == model) {
            return;
        }

        mModel = model;

        // A null model is stored but not rendered, so the view keeps showing its previous content.
        if (mModel == null) {
            return;
        }

        onModelChanged(mModel);
    }

    protected abstract void onModelChanged(T model);

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setAttachedListener(AttachListener listener) {
        mAttachedListener = listener;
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
    public void release() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAttachedListener != null) {
            // mModel may be null here; PageSelectionTracker ignores null models.
            mAttachedListener.onItemAttached(mModel);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttachedListener != null) {
            mAttachedListener.onItemDetached(mModel);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
