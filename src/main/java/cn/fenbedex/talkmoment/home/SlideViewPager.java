/*
 * A two-page ViewPager that slides one content view in over a backdrop page and lets the user
 * swipe it back out. Page 0 is a FrameLayout drawn with a side-line drawable, and page 1 is the
 * given content; a fixed adapter adds and removes those two views. A DurationScroller, set into
 * ViewPager's private mScroller field by reflection, gives every scroll a 366 ms quintic ease-out.
 * Once attached, the pager animates to page 1. PageStack calls setSwipeState and goToPage from its
 * page-change listener.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.fenbedex.talkmoment.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 两页的ViewPager：第0页为背景占位页，第1页为内容页
 */
public class SlideViewPager extends ViewPager
{
    /**
     * Quintic ease-out f(t) = (t-1)^5 + 1: f(0) = 0, f(0.5) = 0.96875, f(1) = 1, so almost all
     * travel happens in the first half.
     */
    private static final Interpolator scrollInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t)
        {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };


    class DurationScroller extends Scroller
    {
        /**
         * The 1500 ms default is replaced with 366 ms in installScroller.
         */
        private int duration = 1500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * The duration passed in is ignored; both overloads use the field, so durations computed
         * by ViewPager have no effect.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy)
        {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        public void setDuration(int duration)
        {
            this.duration = duration;
        }
    }

    private View contentView;
    private DurationScroller scroller = null;

    private ArrayList<View> pages;

    private boolean touchEnabled = true; 	// state of employing swipe-ness
    private boolean locked = false; 		// lock or unlock for swipe-ness


    public SlideViewPager(Context context, View content)
    {
        super(context);
        setClickable(true);

        // A limit of 3 is more than the two pages, so neither page is destroyed while offscreen.
        setOffscreenPageLimit(3);

        contentView = content;

        installScroller();
        pages = new ArrayList<>();
        FrameLayout dummy = new FrameLayout(context);
        Drawable actionBarBG = getResources().getDrawable(R.drawable.ios_side_line);
        dummy.setBackgroundDrawable(actionBarBG);
        pages.add(dummy);
        pages.add(content);


        setAdapter(new PagerAdapter() {
            @Override
            public int getCount()
            {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                View view = pages.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // destroyItem looks up the view by position in the fixed two-element list.
                container.removeView(pages.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }
        });

        setClickable(true);
    }

    public View getContentView()
    {
        return contentView;
    }

    private void installScroller()
    {
        try {
            // Depends on the support library's private field name; if the lookup or set throws,
            // the stack trace is printed and ViewPager keeps its own scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new DurationScroller(getContext(), scrollInterpolator);
            scroller.setDuration(366);
            field.set(this, scroller);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // slide to the content page shortly after being attached
        postDelayed(new Runnable() {
            @Override
            public void run()
            {
                SlideViewPager.this.setCurrentItem(1, true);
            }
        }, 100);

    }

    public void setSwipeState(boolean enabled, boolean lock)
    {
        // Once a call passes lock=true, every later call returns here and touchEnabled stays as it
        // was.
        if (locked) return;

        locked = lock;
        this.touchEnabled = enabled;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // while swiping is disabled, down and move events are swallowed
        int action = event.getAction();
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to this
        // view; UP and CANCEL still pass through.
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (!touchEnabled) {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void goToPage(int index, boolean smooth)
    {
        int current = getCurrentItem();
        // Does nothing when already on the requested page, so no scroll starts and no listener
        // callbacks fire.
        if (current == index) return;

        setCurrentItem(index, smooth);
    }


    @Override
    public boolean canScrollHorizontally(int direction)
    {
        boolean childCanScroll = false;

        if (contentView instanceof HorizontalScrollable) {
            childCanScroll = contentView.canScrollHorizontally(direction);
        }

        // Reports horizontal scrollability only when both the pager and a HorizontalScrollable
        // content can scroll that way; any other content makes this return false.
        return super.canScrollHorizontally(direction) && childCanScroll;
    }
}
