/*
 * Adapter that backs a CachedViewPager as an endless pager: it reports a huge count, maps each
 * position onto the pager's data by modulo, and keeps one spare item per type in the pager's maps
 * so that destroyed pages are reused.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

class CachedViewPagerAdapter extends WaViewPagerAdapter {

    final CachedViewPager pager;

    CachedViewPagerAdapter(CachedViewPager pager) {
        this.pager = pager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (pager.adapter.isEmpty()) {
            View emptyView = new View(pager.getContext());
            // This placeholder is neither added to the container nor recorded in itemPositions, so
            // destroyItem never puts it into the recycled pool.
            return emptyView;
        }
        // Wraps the virtual index into the data range: with three models, position 7 becomes 1.
        // The empty check above keeps this from dividing by zero.
        position %= pager.adapter.size();
        final int type = pager.getItemType(position);
        WaBaseRecycleItem item = (WaBaseRecycleItem) pager.recycledItems.remove(type);
        if (item == null) {
            item = pager.createItem(pager.getContext(), type);
        }
        final Object model = pager.adapter.get(position);
        item.setModel(model);
        if (item.getParent() == null) {
            container.addView(item);
        }

        pager.itemPositions.put(item, type);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        final Integer integer = (Integer) this.pager.itemPositions.remove(object);
        if (integer != null) {
            // The pool is keyed by type, so a second destroyed item of the same type replaces the
            // first one.
            this.pager.recycledItems.put(integer, (WaBaseRecycleItem) object);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if (pager.isItemStale(object)) {
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public float getPageWidth(int position) {
        return pager.pageWidth;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
