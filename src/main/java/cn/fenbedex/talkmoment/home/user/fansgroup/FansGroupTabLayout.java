/*
 * Stacks an optional top bar, a horizontally scrolling category tab bar and a content area, with a
 * scaleSize(8) gap above the content. The categories come asynchronously from
 * FansGroupManager.loadCategories. The callback builds a SegmentTabBar, swaps it into tabScroll,
 * and stores the first category in selectedTab. loadTabsIfNeeded asks for categories only while
 * selectedTab is null or empty, so after one successful load it does nothing.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.widget.SegmentTabBar;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.LayoutUtil;
import unnamed.LoadingView;

public class FansGroupTabLayout extends ViewGroup {

    private boolean hasTopBar;

    private TitleBar2              topBar;
    private WaPullRecycleView      recycleList;
    private HorizontalScrollView   tabScroll;
    private SegmentTabBar          filterTabs;
    private LoadingView            content;

    private int tabScrollHeight;

    private String selectedTab;

    private void getTaps () {
        FansGroupManager.getInstance().loadCategories(new ResultCallback2() {
            @Override
            public void onResult(Object result) {
                // A null result leaves the current tabs and selection as they are.
                if (result == null) return;
                ArrayList<String> categories = (ArrayList<String>) result;

                filterTabs = new SegmentTabBar(getContext(), categories, new SegmentTabBar.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(int tabIndex, String text) {
                        selectedTab = text;
                        // When text is non-empty this call does nothing, and the list's refresh is
                        // then started.
                        loadTabsIfNeeded();
                        recycleList.setRefreshing(true);
                    }

                    @Override
                    public void onTabReselected(int index) {

                    }
                });

                // An empty list stops before the bar is attached, so selectedTab stays unset and
                // the next loadTabsIfNeeded call asks again.
                if (categories.size() == 0) return;

                // Removes an earlier bar so repeated loads leave only one child in the scroll
                // view.
                if (tabScroll.getChildCount() > 0) {
                    tabScroll.removeAllViews();
                }

                tabScroll.addView(filterTabs);

                selectedTab = categories.get(0);
                loadTabsIfNeeded();
            }
        });
    }

    private void loadTabsIfNeeded() {
        if (selectedTab == null || selectedTab.length() == 0) {
            getTaps();
        }
    }

    protected FansGroupTabLayout(){
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With a top bar it keeps its own height; without one it is measured to zero height.
        if (hasTopBar) {
            topBar.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else {
            LayoutUtil.measureExactly(topBar, widthSize, 0);
        }
        LayoutUtil.measureExactly(tabScroll, widthSize, tabScrollHeight);

        if (hasTopBar) {
            // Content gets what is left; with 1000px total, a 100px top bar, an 80px tab strip and
            // a 16px gap it is 804px tall.
            LayoutUtil.measureExactly(content, widthSize, heightSize - topBar.getMeasuredHeight() - tabScroll.getMeasuredHeight() - LayoutUtil.scaleSize(8));
        } else {
            LayoutUtil.measureExactly(content, widthSize, heightSize - tabScroll.getMeasuredHeight() - LayoutUtil.scaleSize(8));
        }

        // Content height leaves room for the scaleSize(8) gap inserted above content in
        // onLayout.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int beginY = 0;
        int posY   = 0;

        if (hasTopBar) {
            // beginY is still 0 here, so the bar sits at the top-left corner.
            LayoutUtil.layoutAt(topBar, beginY, 0);
            posY = topBar.getMeasuredHeight();
            beginY += posY;
        }

        LayoutUtil.layoutAt(tabScroll, 0, beginY);
        beginY += tabScroll.getMeasuredHeight();
        LayoutUtil.layoutAt(content, 0, beginY + LayoutUtil.scaleSize(8));
    }
}
