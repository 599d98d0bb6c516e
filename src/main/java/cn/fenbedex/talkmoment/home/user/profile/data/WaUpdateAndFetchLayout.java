/*
 * Hosts a WaRecycleView inside a swipe-to-refresh container and drives it from a
 * CombinedDataProvider. Swipe gestures and update() refresh the list, while the footer's action
 * and nextPage() load the next page; retry() repeats whichever of the two ran last. Provider
 * results arrive through the inner DataListener, which posts each one as a DelayedTask via
 * AppController. That task stops the spinner, sets the footer state and forwards the event to the
 * listener given to setProviderListener. setProviders must run before any refresh or page load.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.DataProvider;
import unnamed.Item;
import unnamed.StringUtils;

public class WaUpdateAndFetchLayout<M extends Item> extends SwipeRefreshLayout implements INoProGuard {
    private CombinedDataProvider<M> mDataProvider = new CombinedDataProvider<>();
    private DataListener<M> mProviderListener;
    private RecycleFooterView mFooterView;
    private RefreshInterceptor mRefreshListener;

    public WaUpdateAndFetchLayout(@NonNull Context context, WaRecycleView recyclerView) {
        super(context);

        // Each callback captures its arguments as finals and defers the work with AppController's
        // post, so view updates and the outer listener run from that task rather than inside the
        // provider callback.
        mDataProvider.setListener(new DataListener<M>() {
            @Override
            public void onRefreshEmpty(final boolean noMoreData, final boolean netError) {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        setRefreshing(false);
                        // With CombinedDataProvider, a failed or empty first load arrives with
                        // noMoreData true and shows the empty footer. A non-empty first load
                        // arrives as (false, false) and shows the loading footer before its rows
                        // follow.
                        if (noMoreData) {
                            mFooterView.showEmpty();
                        } else {
                            mFooterView.showLoading();
                        }

                        if (mProviderListener != null) {
                            mProviderListener.onRefreshEmpty(noMoreData, netError);
                        }
                    }
                });
            }

            @Override
            public void onRefreshed(final ArrayList<M> items, final boolean hasMore) {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        setRefreshing(false);
                        // An empty refresh after the first load only shows a toast saying there is
                        // nothing new; the outer listener is not told.
                        if (items.isEmpty()) {
                            StringUtils.showToast(getContext(), "没有更新");

                        } else {
                            if (mProviderListener != null) {
                                mProviderListener.onRefreshed(items, hasMore);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRefreshFailed() {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        setRefreshing(false);
                        StringUtils.showToast(getContext(), "更新失败，请稍后重试");
                    }
                });


            }

            @Override
            public void onLoadedMore(final ArrayList<M> items, final boolean noMoreData) {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        if (mProviderListener != null) {
                            mProviderListener.onLoadedMore(items, noMoreData);
                        }
                        // The outer listener gets the page first. The end footer is shown only
                        // when noMoreData is set; otherwise the footer keeps its current state.
                        if (noMoreData) {
                            mFooterView.showEnd();
                        }
                    }
                });

            }

            @Override
            public void onLoadMoreFailed() {
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void execute() {
                        // A failed page changes only the footer; the outer listener gets no
                        // onLoadMoreFailed.
                        mFooterView.showLoadFailed();
                    }
                });
            }
        });

        mFooterView = new RecycleFooterView(context);
        mFooterView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onAction() {
                mDataProvider.loadNextPage();
            }
        });
        // The footer starts empty until the first refresh result arrives.
        mFooterView.showEmpty();

        recyclerView.setFooterView(mFooterView);

        addView(recyclerView);

        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A RefreshInterceptor that returns true cancels the swipe refresh before the
                // provider is asked to load.
                if (mRefreshListener != null && mRefreshListener.intercept()) {
                    return;
                }
                mDataProvider.refresh();
            }
        });
    }

    public void setProviders(LatestProvider<M> newest, DataProvider<M> older) {
        mDataProvider.setProviders(newest, older);
    }

    public void setProviderListener(DataListener<M> listener) {
        mProviderListener = listener;
    }

    public void setRefreshListener(RefreshInterceptor listener) {
        mRefreshListener = listener;
    }

    public void update() {
        mDataProvider.refresh();
    }

    public void nextPage() {
        mDataProvider.loadNextPage();
    }

    /**
     * isNewestActive tells which request ran last: refresh again if it was the newest provider,
     * otherwise load the next page again.
     */
    public void retry() {
        if (mDataProvider.isNewestActive()) {
            mDataProvider.refresh();
        } else {
            mDataProvider.loadNextPage();
        }
    }

    public interface RefreshInterceptor {
        /**
         * if return true , then means intercept the operation
         */
        boolean intercept();
    }
}
