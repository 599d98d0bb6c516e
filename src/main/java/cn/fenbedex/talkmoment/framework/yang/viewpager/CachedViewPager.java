package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import java.util.HashMap;

/**
 * ViewPager that caches page items by type. When a new item needs to be displayed, a cached item
 * with a matching type is rebound to the new model. If no item of the required type is cached,
 * one is created via {@link #createItem(Context, int)}.
 *
 * @param <E> model type of the pages
 */
public abstract class CachedViewPager<E> extends ViewPager {

    /**
     * Holds at most one idle item per type; putting a second item of the same type replaces the
     * first.
     */
    HashMap<Integer, WaBaseRecycleItem> recycledItems;
    /**
     * Maps each live item to its type, so destroyItem can return it to the right slot.
     */
    HashMap<Object, Integer> itemPositions;
    float pageWidth;
    WaViewPagerAdapter<E> adapter;

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    @Override
    public WaViewPagerAdapter<E> getAdapter() {
        return adapter;
    }

    /**
     * Returns the item type for <em>position</em>; items are cached per type.
     */
    protected int getItemType(int position) {
        // The default of 0 puts every position in one type, so a single cached item is reused.
        return 0;
    }

    /**
     * Creates an instance of {@link WaBaseRecycleItem} for a given type.
     */
    protected abstract WaBaseRecycleItem<E> createItem(Context context, int type);

    /**
     * Returning true makes the adapter report the item as no longer present, so its page is rebuilt.
     */
    protected boolean isItemStale(Object item) {
        return false;
    }

    protected CachedViewPager() {
        super(null);
    }
}
