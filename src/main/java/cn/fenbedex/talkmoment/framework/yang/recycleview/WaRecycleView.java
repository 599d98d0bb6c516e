package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of models, each drawn by the row view that getItemView makes for its view type,
 * with an optional header and footer view.
 */
public abstract class WaRecycleView<T> extends RecyclerView {

    /** Hears taps on a row, with the row's model. */
    public interface OnItemClickListener<T> {
        void onItemClick(T item, View view);
    }

    /** The holder of one row. */
    public static class MHolder extends RecyclerView.ViewHolder {
        public MHolder(View itemView) {
            super(itemView);
        }

        /** The row view, or null for the header and footer. */
        public WaBaseRecycleItem getItem() {
            return itemView instanceof WaBaseRecycleItem ? (WaBaseRecycleItem) itemView : null;
        }
    }

    private final List<T> models = new ArrayList<>();
    protected WaRecycleAdapter<T, WaBaseRecycleItem<T>> mAdapter;
    private OnItemClickListener<T> itemClickListener;

    public WaRecycleView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new WaRecycleAdapter<>(this);
        setAdapter(mAdapter);
    }

    /** Makes the row view for a view type. */
    protected abstract WaBaseRecycleItem<T> getItemView(ViewGroup parent, int viewType);

    /** The list the adapter shows; subclasses may hand out their own. */
    protected List<T> getModelList() {
        return models;
    }

    /** The view type of the model at this index; 0 unless a subclass tells types apart. */
    protected int getViewType(int position) {
        return 0;
    }

    /** Called before a row is given its model. */
    protected void onBeforeBindModel(T item, MHolder holder) {
    }

    @Override
    public WaRecycleAdapter<T, WaBaseRecycleItem<T>> getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        itemClickListener = listener;
        mAdapter.notifyDataSetChanged();
    }

    OnItemClickListener<T> getOnItemClickListener() {
        return itemClickListener;
    }

    /** LinearLayout.HORIZONTAL or VERTICAL, as the layout manager takes it. */
    public void setOrientation(int orientation) {
        setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
    }

    public void setHeaderView(View view) {
        mAdapter.setHeaderView(view);
    }

    public void setFooterView(View view) {
        mAdapter.setFooterView(view);
    }

    public void removeFooterView() {
        mAdapter.setFooterView(null);
    }

    /** Turns off the default item animations, so rows change in place. */
    public void closeDefaultAnimator() {
        setItemAnimator(null);
    }

    /** Lets each row shown let go of what it holds, as when the list leaves the screen. */
    public void release() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WaBaseRecycleItem) {
                ((WaBaseRecycleItem) child).release();
            }
        }
    }
}
