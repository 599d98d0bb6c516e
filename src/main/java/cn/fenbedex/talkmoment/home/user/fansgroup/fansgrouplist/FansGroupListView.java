/*
 * Shows fan groups in a recycler list below a header, and is fed either by a DataProvider it
 * listens to or by a replacement list passed to setData. Pages from the provider are added to the
 * adapter. An empty or failed page triggers the empty state only from a task posted through the
 * app controller, and only if the adapter is still empty when that task runs.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.fansgrouplist;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.LoadingView;
import unnamed.ViewUtils;

public class FansGroupListView extends FrameLayout implements DataListener.Listener<FansGroupModel>{
    private TitleBar2 headerView;
    private WaRecycleView<FansGroupModel> recycleView;
    private WaRecycleAdapter adapter;
    private LoadingView loadingView;

    private DataProvider<FansGroupModel> provider;

    /**
     * Set once a load has reported no more groups.
     */
    private boolean emptyShown;
    /**
     * When set, the next non-empty page scrolls the list to the top and clears the flag.
     */
    private boolean needScroll;
    /**
     * Set after any non-empty page has been added.
     */
    private boolean hasData;

    protected FansGroupListView() {
        super(null);

        recycleView =  new WaRecycleView<FansGroupModel>(getContext()) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                return new WaFansGroupItemView(getContext());
            }
        };

        this.adapter = recycleView.getAdapter();


    }

    /**
     * Replaces all rows and removes the list footer; null or empty input shows the empty state.
     */
    public void setData(ArrayList<WaUserInfoModel> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            loadingView.showEmpty(true);
        } else {
            loadingView.showEmpty(false);
        }

        recycleView.removeFooterView();
        adapter.clear();
        adapter.addAll(dataList);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measureView(headerView, width, 0);
        // The loading view fills the height left under the header.
        ViewUtils.measureView(loadingView, width, height - headerView.getMeasuredHeight());

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layoutView(headerView, 0, 0);
        ViewUtils.layoutView(loadingView, 0, headerView.getMeasuredHeight());

    }

    /**
     * Detaches from the old provider before attaching to the new one, then requests the first page
     * right away.
     */
    public void setProvider(DataProvider<FansGroupModel> provider) {
        if (this.provider != null) {
            this.provider.removeListener(this);
        }
        this.provider = provider;
        this.provider.addListener(this);
        this.provider.loadNextPage();
    }

    @Override
    public void onListLoaded(ArrayList<FansGroupModel> objectList) {
        if (objectList == null || objectList.isEmpty()) {
            //没有圈子
           AppController.getInstance().post(new DelayedTask() {
               @Override
               public void run() {
                   if (adapter.size() == 0) {
                       loadingView.showEmpty(true);
                   }
                   emptyShown = true;
               }
           });
            return;
        }

        loadingView.showEmpty(false);

        adapter.addAll(objectList);

        if (needScroll) {
            recycleView.scrollToPosition(0);
            needScroll = false;
        }

        hasData = true;
    }

    @Override
    public void onItemLoaded(FansGroupModel object) {

    }

    @Override
    public void onStateChanged(boolean b, boolean b1) {

    }
}
