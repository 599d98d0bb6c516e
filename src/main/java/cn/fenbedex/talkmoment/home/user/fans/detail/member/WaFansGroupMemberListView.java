/*
 * Shows a titled, paged list of fan-group members fed by a DataProvider, with a loading and empty
 * state view wrapped around the recycler. setProvider registers this view as the provider's
 * listener and requests the first page. Each later page is requested when the footer fires its
 * action, and onLoaded appends that page and reopens paging. Three flags coordinate this:
 * canLoadMore blocks a second request while one is pending, loadEnded stops paging after an empty
 * page, and firstPage scrolls to the top once per provider.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.flow.FlowView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkItemDecoration;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupDetailItemView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.EmptyConfig;
import unnamed.LayoutUtil;
import unnamed.LoadingView;

public class WaFansGroupMemberListView extends FrameLayout implements DataListener.Callback<WaSortableUserInfoModel> {
    private TitleBar2 titleBar;
    private WaRecycleView<WaUserInfoModel> recyclerView;
    private RecycleFooterView footerView;
    private LoadingView stateView;

    /**
     * Set once an empty page arrives, so paging stops until a new provider is set.
     */
    private boolean loadEnded = false;
    /**
     * Cleared when a request goes out and set again only when a non-empty page arrives, so
     * repeated footer actions send one request at a time.
     */
    private boolean canLoadMore = true;
    private boolean firstPage = true;

    private DataProvider<WaSortableUserInfoModel> provider;

    private WaRecycleAdapter adapter;

    public WaFansGroupMemberListView(Context context, String title) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(title);

        addView(titleBar);

        recyclerView = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new WaFansGroupDetailItemView(getContext());
            }
        };

        TalkItemDecoration decoration = new TalkItemDecoration(context);

        recyclerView.addItemDecoration(decoration);

        adapter = recyclerView.getAdapter();

        footerView = new RecycleFooterView(context);
        // The footer action is the only place later pages are requested, and both flags must allow
        // it before canLoadMore is cleared and loadMore is called.
        footerView.setActionInterface(new FlowView.ActionListener() {
            @Override
            public void onAction() {
                if (loadEnded) {
                    return;
                }

                if (!canLoadMore) {
                    return;
                }

                canLoadMore = false;

                // 加载成员
                if (provider != null) {
                    provider.loadMore();
                }
            }
        });

        recyclerView.setFooterView(footerView);

        stateView = new LoadingView(context);
        stateView.setConfig(new EmptyConfig()
                .setMessage("空空如也"));

        // The recycler is the state view's content, so the empty message takes the list's place
        // while setEmpty(true) holds.
        stateView.setContent(recyclerView);

        addView(stateView);
    }

    /**
     * Replaces the whole list with the given members without going through a provider; a null or
     * empty list also hides the footer and shows the empty state.
     */
    public void setData(ArrayList<WaUserInfoModel> members) {
        if (members == null || members.isEmpty()) {
            footerView.hide();
            stateView.setEmpty(true);
        } else {
            stateView.setEmpty(false);
        }

        recyclerView.removeFooterView();

        adapter.clear();
        adapter.addAll(members);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.setSize(titleBar, width, 0);
        // The state view gets the height left under the title bar, e.g. 1920 minus a 144 title
        // gives 1776; the title bar is sized first so that its measured height can be read here.
        LayoutUtil.setSize(stateView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.setPosition(titleBar, 0, 0);
        LayoutUtil.setPosition(stateView, 0, titleBar.getMeasuredHeight());
    }

    /**
     * Switching providers detaches the old one, clears the rows and resets all three flags before
     * the new provider is attached and asked for its first page. The argument must be non-null,
     * since addListener is called on it.
     */
    public void setProvider(DataProvider<WaSortableUserInfoModel> provider) {
        if (this.provider != null) {
            this.provider.removeListener(this);

            adapter.clear();
            loadEnded = false;
            canLoadMore = true;
            firstPage = true;
        }

        this.provider = provider;
        this.provider.addListener(this);
        provider.loadMore();
    }

    @Override
    public void onLoaded(ArrayList<WaSortableUserInfoModel> data) {
        // A null or empty page ends paging, and if no rows were ever added the empty state
        // replaces the list. canLoadMore stays false on this path, so the footer cannot request
        // again.
        if (data == null || data.isEmpty()) {
            AppController.getInstance().post(new DelayedTask() {
                @Override
                public void run() {
                    if (adapter.size() == 0) {
                        footerView.hide();
                        stateView.setEmpty(true);
                    }

                    loadEnded = true;

                    footerView.showNoMore();
                }
            });
        } else {

            stateView.setEmpty(false);

            adapter.addAll(data);

            // Only the first page scrolls to the top, so later pages keep the reader's position.
            if (firstPage) {
                recyclerView.scrollToPosition(0);
                firstPage = false;
            }

            canLoadMore = true;
        }
    }

    @Override
    public void onUpdate(WaSortableUserInfoModel data) {

    }

    @Override
    public void onStateChanged(boolean loading, boolean empty) {

    }
}
