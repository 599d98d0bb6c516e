/*
 * ViewPager that keeps every page view it is given. addPage appends a view to the list the adapter
 * reads, raises the offscreen limit to the page count and notifies the adapter, so pages stay
 * attached instead of being destroyed.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over a fixed list of page views, added in tab order.
 */
public class UserContentPager extends ViewPager {

    private final ArrayList<View> pages = new ArrayList<>();

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            // A page still attached to the pager is not added a second time, which addView would
            // reject.
            if (page.getParent() == null) {
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public UserContentPager(Context context) {
        super(context);
        // Every page stays alive, so switching tabs keeps the lists' scroll and data.
        setOffscreenPageLimit(3);
        setAdapter(pagerAdapter);
    }

    public void addPage(View page) {
        pages.add(page);
        // After the fourth page is added the limit is 4, so pages far from the current one are not
        // destroyed.
        setOffscreenPageLimit(Math.max(1, pages.size()));
        pagerAdapter.notifyDataSetChanged();
    }
}
