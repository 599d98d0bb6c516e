/*
 * Holds the page models in its own list and reports their count to the ViewPager. Each add or
 * clear calls notifyDataSetChanged, so the pager reads getCount again. Subclasses create and
 * remove the page views themselves.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A pager adapter over a list of models, one page each; subclasses make and drop the pages.
 * Every change of the list tells the pager.
 */
public abstract class WaViewPagerAdapter<E> extends PagerAdapter {

    private final List<E> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public E get(int index) {
        return items.get(index);
    }

    public int indexOf(E item) {
        return items.indexOf(item);
    }

    public void add(E item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends E> list) {
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addAll(int index, Collection<? extends E> list) {
        if (list != null) {
            items.addAll(index, list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, so a subclass's instantiateItem must return the page view
        // itself as the key object.
        return view == object;
    }
}
