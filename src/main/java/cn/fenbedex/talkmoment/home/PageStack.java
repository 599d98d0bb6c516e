/*
 * Stacks full-screen pages, each wrapped in a two-page SlideViewPager whose page 0 is a backdrop
 * and page 1 the content. addPage wraps the view and adds the pager as the top child. It also
 * registers an optional Route, whose onAttach and onDetach bracket the page's life. A page leaves
 * either when the user swipes it back to page 0 and scrolling goes idle, or through goBack,
 * removePagesFrom, removePageOfType or clearAll. Every removal path ends in removePage, which
 * together with addPage keeps the pages list and the pageCallbacks map in step.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityRouter;
import unnamed.RootPage;
import unnamed.StringUtils;

public class PageStack extends FrameLayout
{
    private ArrayList<SlideViewPager> pages = new ArrayList<>();
    private Map<View, ActivityRouter.Route> pageCallbacks = new HashMap<>();

    public PageStack(@NonNull Context context)
    {
        super(context);
    }


    public void addPage(View page, final ActivityRouter.Route callback)
    {
        final SlideViewPager pager = new SlideViewPager(getContext(), page);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Per-pager listener state: the last reported position, and whether the shown-record
            // has already been made in the current scroll sequence.
            public int currentPosition = -1;
            private boolean recorded = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                currentPosition = position;
                // Near the backdrop (position 0 with offset under 0.2) swiping is turned off,
                // otherwise on; lock is always false, so the state never freezes from here.
                if (position == 0 && positionOffset < 0.2) {
                    pager.setSwipeState(false, false);
                } else {
                    pager.setSwipeState(true, false);
                }

                // recordShown runs at most once per scroll sequence, because recorded is reset on
                // every scroll-state change.
                if (!recorded) {
                    StringUtils.recordShown(pager);
                    recorded = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // The page is removed only once it has settled on the backdrop, after being swiped
                // away or animated back.
                if (currentPosition == 0) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        removePage(pager);
                    }
                }
                recorded = false;
            }
        });
        pages.add(pager);
        pageCallbacks.put(pager, callback);

        addView(pager);

        if (callback != null) {
            callback.onAttach();
        }
    }

    private void removePage(SlideViewPager pager)
    {
        // The index check turns repeated removals into no-ops, for example when the listener fires
        // after goBack(false) has already removed the pager.
        int index = indexOfChild(pager);
        if (index == -1) return;

        // A pager whose content is a RootPage stays as a child, but it is still dropped from the
        // list and map and its route is detached.
        if (!(pager.getContentView() instanceof RootPage)) {
            removeView(pager);
        }
        pages.remove(pager);

        ActivityRouter.Route route = pageCallbacks.remove(pager);
        if (route != null) {
            route.onDetach();
        }
    }

    public boolean goBack()
    {
        return goBack(true);
    }

    public boolean goBack(boolean animated)
    {

        if (pages == null || pages.isEmpty()) return false;
        int size = pages.size();

        final SlideViewPager page = pages.get(size - 1);

        ActivityRouter.Route callback = pageCallbacks.get(page);
        // A route that can handle back itself takes priority, and the top pager is left in place.
        if (callback != null && callback.canGoBack()) {
            callback.goBack();
            return true;
        }

        // When animated, this only animates to the placeholder and the actual removal waits for
        // the idle state in the listener; otherwise the page is removed at once. It returns true
        // even then.
        page.goToPage(0, animated);
        if (!animated) {
            removePage(page);
        }
        return true;
    }


    public boolean removePagesFrom(int from)
    {
        int size = pages.size();

        // from must index an existing page, so with three pages 0 to 2 are accepted.
        if (from < 0 || from > (size - 1)) return false;

        // Works on a copy because removePage mutates pages; pages are removed from the top down to
        // from.
        ArrayList<SlideViewPager> removeList = new ArrayList<>(pages);
        int index = removeList.size() - 1;

        while (index >= from) {
            removePage(removeList.get(index));
            index--;
        }

        return true;
    }


    /**
     * Finds the oldest page whose content is an instance of cl, then removes it and every page
     * above it.
     */
    public boolean removePageOfType(Class cl)
    {
        ArrayList<SlideViewPager> removeList = new ArrayList<>(pages);
        int targetIndex = -1;
        for (int index = 0; index < removeList.size(); index++) {
            SlideViewPager pager = removeList.get(index);

            if (cl.isInstance(pager.getContentView())) {
                targetIndex = index;
                break;
            }
        }

        if (targetIndex != -1) {
            return removePagesFrom(targetIndex);
        }


        return false;
    }

    /**
     * Removes every page at once, oldest first; the animated flag is not read.
     */
    public boolean clearAll(boolean animated)
    {
        ArrayList<SlideViewPager> removeList = new ArrayList<>(pages);
        for (int index = 0; index < removeList.size(); index++) {
            SlideViewPager pager = removeList.get(index);
            removePage(pager);
        }
        return true;
    }
}
