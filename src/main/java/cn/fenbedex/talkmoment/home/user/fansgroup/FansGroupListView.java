/*
 * Shows a title bar above a loading container and fills a recycler adapter from the presenter's
 * load callbacks. Attaching to a window starts the loading indicator and asks the presenter to
 * refresh. onLoadStateChanged then drives the indicator, and onDataLoaded either marks the footer
 * as failed or exhausted or appends rows in a posted task.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.DataListener;
import unnamed.LayoutUtil;
import unnamed.LoadingView;

public class FansGroupListView extends FrameLayout implements DataListener.Callback {
    private TitleBar2 titleView;
    private LoadingView loadingContainer;
    private WaRecycleView<FansGroupModel> recycleView;
    private WaRecycleAdapter adapter;

    private FansGroupAdapter presenter;
    private RecycleFooterView emptyView;


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The indicator starts before refresh, so a load-state callback fired during refresh can
        // stop it instead of being overridden.
        loadingContainer.startLoading();
        presenter.refresh();
    }
    @Override
    public void onDataChanged(Object key) {}

    @Override
    public void onLoadStateChanged(boolean first, boolean completed) {
        if (completed) {
            loadingContainer.stopLoading();
        } else {
            loadingContainer.updateLoading(first);
        }
    }

    @Override
    public void onDataLoaded(final ArrayList result) {
        // Null means the load failed and an empty list means no more data; only a non-empty list
        // reaches the adapter.
        if (result == null) {
            emptyView.showLoadFailed();
        } else if (result.isEmpty()) {
            emptyView.showNoMoreData();
        } else {
            // Read before posting, so the list jumps to the top only when these are its first
            // rows.
            final boolean needScrollToTop = adapter.isEmpty();
            AppController.getInstance().post(new DelayedTask() {
                @Override
                public void execute() {
                    adapter.addAll(result);
                    if (needScrollToTop) recycleView.scrollToPosition(0);
                }
            });
        }
    }

    protected FansGroupListView() {
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        LayoutUtil.measureExactly(titleView, width, 0);
        // The loading container takes the height left below the title, e.g. 1920 - 144 = 1776 px.
        LayoutUtil.measureExactly(loadingContainer, width, height - titleView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(titleView, 0, 0);
        LayoutUtil.layoutAt(loadingContainer, 0, titleView.getMeasuredHeight());
    }
}
