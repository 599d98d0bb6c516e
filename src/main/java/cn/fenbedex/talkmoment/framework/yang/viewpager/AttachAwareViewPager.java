package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Recycles views for pager items by type and hands an {@link AttachListener} to every item it
 * instantiates, so the listener hears when items are attached to or detached from the window.
 *
 * @param <E> model type of the pages
 */
public abstract class AttachAwareViewPager<E> extends ViewPager {

    /**
     * One idle item per type; a newer idle item of the same type replaces the older one.
     */
    private HashMap<Integer, WaBaseViewPagerItem> recycledItems;
    private HashMap<Object, Integer> itemPositions;
    /**
     * 1f makes each page as wide as the pager.
     */
    private float pageWidth = 1f;

    private AttachListener attachListener;

    private WaViewPagerAdapter<E> adapter;

    public AttachAwareViewPager(Context context) {
        super(context);

        recycledItems = new HashMap<>();
        itemPositions = new HashMap<>();

        adapter = new WaViewPagerAdapter<E>() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Unlike CachedViewPagerAdapter, positions are not wrapped, so adapter.get
                // receives the raw pager position.
                final int type = getItemType(position);
                WaBaseViewPagerItem oldView = recycledItems.remove(type);
                if (oldView == null) {
                    oldView = createItem(getContext(), type);
                }

                final E model = adapter.get(position);

                // The listener is set on every instantiation, including recycled items, so a
                // reused item reports to the current listener. A null listener silences it.
                oldView.setAttachedListener(attachListener);

                // bindItem runs before setModel, so onModelChanged sees whatever bindItem
                // prepared.
                bindItem(oldView, model);

                // The model must be set before addView, so the attach callback fired on adding
                // receives this page's model rather than the recycled one's.
                oldView.setModel(model);
                if (oldView.getParent() == null) {
                    container.addView(oldView);
                }

                // The type is recorded so destroyItem can put the item back into the matching
                // cache slot.
                itemPositions.put(oldView, type);
                return oldView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // removeView triggers the detach callback while the item still holds its model, so
                // the listener is told which model left.
                container.removeView((View) object);
                final Integer integer = itemPositions.remove(object);
                if (integer != null) {
                    recycledItems.put(integer, (WaBaseViewPagerItem) object);
                }
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes ViewPager drop this page and instantiate it again on the
                // next data-set change.
                if (isItemStale(object)) {
                    return POSITION_NONE;
                }
                return super.getItemPosition(object);
            }

            @Override
            public float getPageWidth(int position) {
                return pageWidth;
            }
        };

        setAdapter(adapter);
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    @Override
    public WaViewPagerAdapter<E> getAdapter() {
        return adapter;
    }

    /**
     * Sets the {@link AttachListener} handed to each child item when it is instantiated.
     */
    public void setChildAttachListener(AttachListener attachListener) {
        this.attachListener = attachListener;
    }

    /**
     * Returns the item type for <em>position</em>; items are recycled per type.
     */
    protected int getItemType(int position) {
        return 0;
    }

    /**
     * Creates an instance of {@link WaBaseViewPagerItem} for a given type.
     */
    protected abstract WaBaseViewPagerItem<E> createItem(Context context, int type);

    /**
     * Called for each instantiated <em>item</em> before the model is set on it.
     */
    protected void bindItem(WaBaseViewPagerItem<E> item, E model) {
    }

    /**
     * Returning true makes the adapter report the item as no longer present, so its page is rebuilt.
     */
    protected boolean isItemStale(Object item) {
        return false;
    }
}
