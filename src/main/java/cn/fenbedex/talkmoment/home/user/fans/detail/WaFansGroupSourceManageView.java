/*
 * Shows the list of groups this group takes content from under a title bar. The list is wrapped in
 * a LoadingView that switches between loading, error, empty and content states. The constructor
 * wires everything and starts the first load at once. The loader's listener appends each loaded
 * page to the adapter, then sets the empty state from the adapter as a whole. Detaching from the
 * window releases the loader.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaSelfFansGroupViewItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.DataListener;
import unnamed.EmptyConfig;
import unnamed.LayoutUtil;
import unnamed.LoadingView;

/**
 * Page "内容源": the groups whose posts this group takes in (ObservedGroupLoader), one row each;
 * a tap opens the group.
 */
public class WaFansGroupSourceManageView extends ViewGroup {

    /**
     * Protected so subclasses can change the title, as ExternalSourceManageView does.
     */
    protected final TitleBar2 titleBar;
    private final LoadingView stateLayout;
    private final WaRecycleView<FansGroupModel> listView;
    private final ObservedGroupLoader loader;

    public WaFansGroupSourceManageView(Context context, FansGroupModel groupModel) {
        super(context);
        setBackgroundColor(0xfff1f3f5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("内容源");
        addView(titleBar);

        listView = new WaRecycleView<FansGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                // Every row uses the same item view, whatever the viewType, and turns off the
                // group row's overview part.
                WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                item.setHasOverView(false);
                return item;
            }
        };

        stateLayout = new LoadingView(context);
        EmptyConfig config = new EmptyConfig();
        config.text = "还没有内容源";
        stateLayout.setConfig(config);
        // The list lives inside stateLayout, so only stateLayout is added as a child of this view.
        stateLayout.setContent(listView);
        addView(stateLayout);

        loader = new ObservedGroupLoader(groupModel);
        loader.addListener(new DataListener.Listener<FansGroupModel>() {
            @Override
            public void onDataLoaded(ArrayList<FansGroupModel> list) {
                // A null list is the loader's failure signal. An empty list counts as success and
                // leads to the empty state.
                if (list == null) {
                    stateLayout.showError();
                    return;
                }
                // Pages are appended, not replaced, so emptiness is judged on the whole adapter.
                // An empty later page after a full one keeps the list shown.
                listView.getAdapter().addAll(list);
                stateLayout.setEmpty(listView.getAdapter().isEmpty());
            }
        });
        // The loading state is set before loadNext, so a result delivered at once still replaces
        // it.
        stateLayout.showLoading();
        loader.loadNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the load started in the constructor; the loader is released whenever the view
        // leaves the window.
        loader.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        // The state layout gets exactly the height below the title bar.
        LayoutUtil.measureExactly(stateLayout, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(stateLayout, 0, titleBar.getBottom());
    }
}
