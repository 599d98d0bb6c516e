/*
 * Adapts the model list of a WaRecycleView to RecyclerView rows, with an optional header view at
 * position 0 and an optional footer view after the last model. The list is never held here: each
 * call fetches it from the view through getModelList, so edits made here and by the view land in
 * the same list. Row views come from the view's getItemView and view types from its getViewType.
 * Binding runs onBeforeBindModel before the row's setModel. Each change ends with
 * notifyDataSetChanged, so every row is rebound.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The data of a WaRecycleView: a list of models (the view's model list) shown as rows, with an
 * optional header row before them and footer row after them. Every change redraws the list.
 */
public class WaRecycleAdapter<T, V extends WaBaseRecycleItem<T>> extends RecyclerView.Adapter<WaRecycleView.MHolder> implements Iterable<T> {

    /**
     * Kept at the bottom of the int range so they stay apart from the row types subclasses return,
     * such as the default 0.
     */
    static final int TYPE_HEADER = Integer.MIN_VALUE;
    static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final WaRecycleView<T> recycleView;
    private View headerView;
    private View footerView;

    WaRecycleAdapter(WaRecycleView<T> recycleView) {
        this.recycleView = recycleView;
    }

    /** The list the view hands out; it is read on every use, as subclasses fill their own. */
    private List<T> list() {
        return recycleView.getModelList();
    }

    // ------------------------------------------------------------ list

    public int size() {
        return list().size();
    }

    public boolean isEmpty() {
        return list().isEmpty();
    }

    public T get(int index) {
        return list().get(index);
    }

    public int indexOf(T item) {
        return list().indexOf(item);
    }

    public List<T> getItems() {
        return list();
    }

    @Override
    public Iterator<T> iterator() {
        return list().iterator();
    }

    public void add(T item) {
        list().add(item);
        notifyDataSetChanged();
    }

    public void add(int index, T item) {
        list().add(index, item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        if (items != null) {
            list().addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addAll(int index, Collection<? extends T> items) {
        if (items != null) {
            list().addAll(index, items);
        }
        notifyDataSetChanged();
    }

    public T remove(int index) {
        T item = list().remove(index);
        notifyDataSetChanged();
        return item;
    }

    public boolean remove(T item) {
        boolean removed = list().remove(item);
        notifyDataSetChanged();
        return removed;
    }

    public void removeAll(Collection<? extends T> items) {
        list().removeAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        list().clear();
        notifyDataSetChanged();
    }

    /** Puts these items in place of the current ones. */
    public void replaceWith(Collection<? extends T> items) {
        List<T> list = list();
        // The items are copied before the clear, so passing the live list from getItems is not
        // emptied before it is added back. Null gives an empty list.
        List<T> copy = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    /** Redraws the row of this model index. */
    public void updatePosition(int index) {
        // Adapter positions count the header, so with a header, model 2 is row 3.
        notifyItemChanged(index + (headerView != null ? 1 : 0));
    }

    /**
     * Moves the model to the slot before the given index, counted in the list as it stands with
     * the model still in it.
     */
    public void updatePosition(T item, int index) {
        List<T> list = list();
        int from = list.indexOf(item);
        if (from < 0) {
            return;
        }
        list.remove(from);
        // Removing shifts later slots down by one, hence index - 1 when moving forward. In
        // [A,B,C,D], moving A to 3 inserts at 2 and gives [B,C,A,D], before D; moving D to 1 gives
        // [A,D,B,C]. Math.min turns an index past the end into an append.
        list.add(Math.min(from < index ? index - 1 : index, list.size()), item);
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------ header and footer

    void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    void setFooterView(View view) {
        footerView = view;
        notifyDataSetChanged();
    }

    View getFooterView() {
        return footerView;
    }

    // ------------------------------------------------------------ RecyclerView.Adapter

    @Override
    public int getItemCount() {
        // With 3 models, a header and a footer there are 5 rows: the header at 0, models at 1–3,
        // the footer at 4.
        return size() + (headerView != null ? 1 : 0) + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            // Turns the position into a model index, so getViewType gets 0 for the first model.
            position--;
        }
        // A position past the models is the footer row, which exists only when a footer is set,
        // since getItemCount counts it only then.
        if (position >= size()) {
            return TYPE_FOOTER;
        }
        return recycleView.getViewType(position);
    }

    @Override
    public WaRecycleView.MHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = headerView;
        } else if (viewType == TYPE_FOOTER) {
            view = footerView;
        } else {
            view = recycleView.getItemView(parent, viewType);
        }
        // The header and footer are single views given to each new holder. A view still attached
        // to an old parent cannot be added to another, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new WaRecycleView.MHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(WaRecycleView.MHolder holder, int position) {
        if (headerView != null) {
            position--;
        }
        // Header and footer positions fall outside the model range and have no model to bind.
        if (position < 0 || position >= size()) {
            return;
        }
        T model = get(position);
        recycleView.onBeforeBindModel(model, holder);
        WaBaseRecycleItem<T> item = (WaBaseRecycleItem<T>) holder.getItem();
        if (item != null) {
            // A list-wide listener, when set, takes the taps of every row.
            if (recycleView.getOnItemClickListener() != null) {
                // When no list-wide listener is set, the row keeps whatever listener it already
                // had.
                item.setOnItemClickListener(recycleView.getOnItemClickListener());
            }
            item.setModel(model);
        }
    }
}
