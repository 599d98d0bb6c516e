/*
 * Shows a paged feed of checked chat sessions as recommendation cards, with a title bar above a
 * LoadingView that wraps a pull-to-update list. Two providers feed the list. One fetches sessions
 * newer than a lego id (orient=up) and the other pages down through older ones (orient=down, 10
 * per request), starting from Long.MAX_VALUE. The first load starts once, either when the view
 * attaches or on the first refresh gesture, whichever comes first. After that, results come back
 * through the DataListener callbacks, which write into the list adapter and switch the LoadingView
 * state.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.GroupListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.profile.data.DataListener;
import cn.fenbedex.talkmoment.home.user.profile.data.LatestProvider;
import cn.fenbedex.talkmoment.home.user.profile.data.WaUpdateAndFetchLayout;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ChatSessionLoader;
import unnamed.DataProvider;
import unnamed.HttpClient;
import unnamed.Item;
import unnamed.LoadingView;
import unnamed.PageLoader;
import unnamed.UserManager;
import unnamed.ViewUtils;

public class CheckedSessionStreamView extends ViewGroup implements DataListener<RecommendCard> {

    private TitleBar2 titleBar;
    private WaGroupStreamListView streamList;
    private WaUpdateAndFetchLayout<RecommendCard> updateLayout;
    private WaRecycleAdapter adapter;
    private LoadingView stateView;

    /**
     * Set to true only by updateOnce and never reset here, so the automatic first load happens
     * once per view instance.
     */
    private boolean hasUpdated = false;

    public CheckedSessionStreamView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("动态广场•点赞领聊豆");
        addView(titleBar);

        // The bridge ignores every dispatched action, so list items that send actions through it
        // have no effect on this page.
        GroupListBridge bridge = new GroupListBridge() {
            @Override
            public void dispatchAction(int action, Object param) {
            }
        };
        bridge.isFolded = true;
        bridge.isRefreshing = true;

        streamList = new WaGroupStreamListView(getContext(), bridge);
        streamList.setBackgroundColor(ViewUtils.getColor(R.color.stream_background));

        updateLayout = new WaUpdateAndFetchLayout(context, streamList);
        // The adapter is taken from the list itself, so the refresh callbacks below change exactly
        // what the list shows.
        adapter = streamList.getAdapter();
        updateLayout.setProviderListener(this);
        // Only the first refresh gesture is consumed here: updateOnce starts the load and returns
        // true. After that it starts nothing and returns false.
        updateLayout.setRefreshListener(new WaUpdateAndFetchLayout.RefreshInterceptor() {
            @Override
            public boolean intercept() {
                return updateOnce();
            }
        });

        stateView = new LoadingView(getContext());
        // Wrapping updateLayout in the LoadingView lets loading and error states cover the list,
        // and retry forwards to updateLayout.retry.
        stateView.setContent(updateLayout);
        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLayout.retry();
            }
        });
        addView(stateView);

        setupProviders();
    }

    private void setupProviders() {
        LatestProvider<RecommendCard> latestProvider = new LatestProvider<RecommendCard>() {

            @Override
            protected void onItemsLoaded(ArrayList<Item> items) {
                // Each item is cast to RecommendCard, so any other item type would throw
                // ClassCastException. sortOverride gets legoId before the list reaches the base
                // class.
                for (Object object : items) {
                    RecommendCard card = (RecommendCard) object;
                    card.sortOverride = card.legoId;
                }
                super.onItemsLoaded(items);
            }
        };
        latestProvider.setLoader(new PageLoader<RecommendCard>() {

            @Override
            public void load(long start_lego_id, final ResultCallback2<ArrayList<RecommendCard>> listener) {
                // The request runs in the background. A transport error, or a body that
                // ChatSessionLoader reports as having no sessions, gives the listener null instead
                // of a list.
                HttpClient.getInBackground("https://api.service.example/converse/group/ugc/session/checked/list?uid=" + UserManager.getInstance().getUserId()
                                + "&start_lego_id=" + start_lego_id + "&orient=up", new HttpClient.HttpCallback() {
                            @Override
                            public void onResult(Exception e, String s) {
                                if (e != null || ChatSessionLoader.hasNoSessions(s)) {
                                    listener.onResult(null);
                                    return;
                                }

                                ArrayList<RecommendCard> items = ChatSessionLoader.parseRecommendations(s);
                                listener.onResult(items);
                            }
                        });
            }

            // This loader keeps no cache: hasCache and loadCache both return false.
            @Override
            public boolean hasCache() {
                return false;
            }

            @Override
            public boolean loadCache(long start_lego_id, ResultCallback2<ArrayList<RecommendCard>> listener) {
                return false;
            }
        });

        DataProvider<RecommendCard> dataProvider = new DataProvider<RecommendCard>() {

            @Override
            protected void onItemsLoaded(ArrayList<Item> items) {
                for (Object object : items) {
                    RecommendCard card = (RecommendCard) object;
                    card.sortOverride = card.legoId;
                }
                super.onItemsLoaded(items);
            }
        };
        dataProvider.setLoader(new PageLoader<RecommendCard>() {

            @Override
            public void load(long start_lego_id, final ResultCallback2<ArrayList<RecommendCard>> listener) {
                // Same endpoint as the latest provider, but it pages downward from start_lego_id
                // and asks for at most 10 sessions per call through the limit parameter.
                HttpClient.getInBackground("https://api.service.example/converse/group/ugc/session/checked/list?uid=" + UserManager.getInstance().getUserId()
                                + "&start_lego_id=" + start_lego_id + "&orient=down&limit=10", new HttpClient.HttpCallback() {
                            @Override
                            public void onResult(Exception e, String s) {
                                if (e != null || ChatSessionLoader.hasNoSessions(s)) {
                                    listener.onResult(null);
                                    return;
                                }

                                ArrayList<RecommendCard> items = ChatSessionLoader.parseRecommendations(s);
                                listener.onResult(items);
                            }
                        });
            }

            @Override
            public boolean hasCache() {
                return false;
            }

            @Override
            public boolean loadCache(long start_lego_id, ResultCallback2<ArrayList<RecommendCard>> listener) {
                return false;
            }
        });
        // Starting at Long.MAX_VALUE means the first downward page begins above every real lego
        // id, so it returns the newest checked sessions.
        dataProvider.setStartId(Long.MAX_VALUE);

        // The latest provider is passed first and the paging provider second.
        updateLayout.setProviders(latestProvider, dataProvider);
    }

    // Only the first refresh request triggers a load
    private boolean updateOnce() {
        // On the first call, the update is started before the loading state is shown, and the flag
        // is then set so that both onAttachedToWindow and the refresh interceptor share the same
        // single trigger.
        if (!hasUpdated) {
            updateLayout.update();
            stateView.showLoading();
            hasUpdated = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching again after a detach does not reload, because hasUpdated is already true.
        updateOnce();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measure(titleBar, w, 0);
        // stateView gets the full width and the height left after the title bar, for example 1920
        // − 144 = 1776 px.
        ViewUtils.measure(stateView, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layout(titleBar, 0, 0);
        ViewUtils.layout(stateView, 0, titleBar.getMeasuredHeight());
    }

    @Override
    public void onRefreshFailed() {

    }

    @Override
    public void onRefreshEmpty(boolean isGuess, boolean isError) {
        // An error shows the error view. An empty result without error shows the loaded state, and
        // a non-guess result also scrolls back to the top.
        if (isError) stateView.showError();
        else {
            stateView.showLoaded(isGuess);
            if (!isGuess) streamList.scrollToPosition(0);
        }
    }

    @Override
    public void onRefreshed(ArrayList<RecommendCard> arrayList, boolean isGuess) {
        // Guess results replace the list entirely; other results are inserted at index 0, so newer
        // cards appear above the ones already shown.
        if (isGuess) adapter.clear();
        adapter.addAll(0, RecommendManager.toGroupModels(arrayList));
        stateView.showLoaded(isGuess);
    }

    @Override
    public void onLoadedMore(ArrayList<RecommendCard> arrayList, boolean isGuess) {
        // A null or empty page is ignored; otherwise the cards are appended after the existing
        // ones.
        if (arrayList == null || arrayList.isEmpty()) {
            return;
        }
        adapter.addAll(RecommendManager.toGroupModels(arrayList));
    }

    @Override
    public void onLoadMoreFailed() {

    }
}
