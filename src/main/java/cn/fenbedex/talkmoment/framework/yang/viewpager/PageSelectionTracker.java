package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Tracks which item of an {@link AttachAwareViewPager} is selected, i.e. the item of the current page.
 * <p>
 * {@link SelectionListener} is called whenever an item gained or lost selection status.
 * <p>
 * As an {@link AttachListener}, the tracker selects an attached item if it is the current one
 * and deselects a selected item once it gets detached.
 */
public class PageSelectionTracker<E> implements AttachListener {

    private AttachAwareViewPager<E> pager;
    private WaViewPagerAdapter<E> adapter;
    private SelectionListener<E> listener;
    private ArrayList<E> selectedItems;
    /**
     * -1 means no page has been selected yet.
     */
    private int selectedPosition = -1;

    public PageSelectionTracker(AttachAwareViewPager<E> pager, SelectionListener<E> listener) {
        this.pager = pager;
        this.listener = listener;
        this.adapter = this.pager.getAdapter();
        this.selectedItems = new ArrayList<>();

        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Repeated callbacks for the current page are ignored, so the listener gets no
                // duplicate events.
                if (position == selectedPosition) {
                    return;
                }

                // The previous page's item is removed from the selection and reported as
                // deselected before the new one is handled.
                if (selectedPosition != -1) {
                    final E e = PageSelectionTracker.this.adapter.get(selectedPosition);
                    selectedItems.remove(e);
                    deselectItem(e);
                }

                selectedPosition = position;

                // If the new position has no item, nothing is selected, but selectedPosition still
                // moves.
                final E selectedItem = PageSelectionTracker.this.adapter.get(selectedPosition);
                if (selectedItem != null) {
                    selectItem(selectedItem);
                }
            }

        });
    }

    /**
     * Items whose index differs from the pager's current page are ignored. Their selection comes
     * later from onPageSelected.
     */
    public void select(E item) {
        int position = adapter.indexOf(item);
        if (position == -1) {
            return;
        }
        if (position == pager.getCurrentItem()) {
            selectItem(item);
        }
    }

    @Override
    public void onItemAttached(Object o) {
        if (o != null) {
            // Unchecked cast: the listener must only be handed models of type E. Null models are
            // skipped.
            select((E) o);
        }
    }

    @Override
    public void onItemDetached(Object o) {
        if (o != null) {
            detachItem((E)o);
        }
    }

    private void detachItem(E item) {
        // Items no longer in the adapter are not reported as deselected.
        if (adapter.indexOf(item) == -1) {
            return;
        }
        if (selectedItems.contains(item)) {
            deselectItem(item);
        }
    }

    /**
     * The new item is reported as selected first. Then every other previously selected item is
     * reported as deselected, and the list ends up holding only this item.
     */
    private void selectItem(E item) {
        if (listener != null) {
            listener.onItemSelectionChanged(item, true);
        }
        for (E e : selectedItems) {
            if (e != item) {
                deselectItem(e);
            }
        }
        selectedItems.clear();
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
        }
    }

    private void deselectItem(E item) {
        if (listener != null) {
            listener.onItemSelectionChanged(item, false);
        }
    }

    /**
     * Gets notified when an item was selected or deselected.
     */
    public interface SelectionListener<E> {

        void onItemSelectionChanged(E item, boolean selected);
    }
}
