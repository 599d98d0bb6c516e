/*
 * Shows a fans group's posts as a black, paged list with a translucent title bar floating over it.
 * The constructor builds the list and adds a scroll listener that asks FansMemberLoader for the
 * next page when the last row is visible. It then starts the first load. Each page that arrives is
 * filtered through FansGroupRepository before it reaches the adapter. The loader callback and the
 * scroll listener share hasMore: the callback sets it, and the listener reads it to stop paging
 * after an empty page.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.FansGroupRepository;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataListener;
import unnamed.ViewUtils;

public class FansAlbumView extends FrameLayout {
    private TitleBar2 titleBar;
    private WaRecycleView recycleView;
    private WaRecycleAdapter adapter;
    private String groupId;
    private FansMemberLoader memberLoader;
    /**
     * Starts true so the first scroll to the bottom can page. A null or empty page turns it off,
     * and a non-empty page turns it back on.
     */
    private boolean hasMore = true;

    public FansAlbumView(@NonNull Context context, String groupId) {
        super(context);
        this.groupId = groupId;

        setBackgroundColor(Color.BLACK);

        recycleView = new WaRecycleView<RecommendCard>(getContext()) {
            // Type 0 gets an image card and type 1 a video card. Any other type, including -1,
            // gets an item that draws nothing for its model.
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                if (viewType == 0) {
                    return new WaImagesFlowCard(getContext(), mAdapter);
                } else if (viewType == 1) {
                    return new WaVideoFlowCard(getContext());
                } else {
                    return new WaBaseRecycleItem(getContext()) {
                        @Override
                        protected void onModelChanged(Object o) {
                        }
                    };
                }
            }

            // The type comes from the first card of the row's message. "image" or "multi_image"
            // give 0, and "video", "webview" or "full_webview" give 1. A missing message, an empty
            // card list, a null first card or any other type gives -1; for example, a first card
            // of type "text" becomes a blank row.
            @Override
            protected int getViewType(int position) {
                ChatMessage chatMessage = mAdapter.get(position).message;

                if (chatMessage == null) {
                    return -1;
                }

                if(chatMessage.cards == null
                        || chatMessage.cards.size() == 0){
                    return -1;
                }

                CardData cellBase = (CardData) chatMessage.cards.get(0);
                if(cellBase == null)return -1;

                if (cellBase.type.equals("image")
                        || cellBase.type.equals("multi_image")) {
                    return 0;
                } else if (cellBase.type.equals("video")
                        || cellBase.type.equals("webview")
                        || cellBase.type.equals("full_webview")) {
                    return 1;
                } else {
                    return -1;
                }

            }
        };
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager must be a LinearLayoutManager because of this cast. adapter
                // is read only at scroll time, after the constructor has assigned it below. The
                // check runs on every scroll event, so loadNext can be called more than once while
                // the last row stays visible.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycleView.getLayoutManager();

                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                //判断是否滑动到底部
                if (lastVisibleItem == adapter.getItemCount() - 1 && hasMore) {
                    memberLoader.loadNext();
                }
            }
        });
        adapter = recycleView.getAdapter();

        addView(recycleView);


        // This header is as tall as the status bar plus the title bar. Since the list and the bar
        // are both laid out at 0,0, the header keeps the first real row below the bar.
        int headerHeight = ViewLayoutUtils.getStatusBarHeight(getContext()) + ViewLayoutUtils.getTitleBarHeight(getContext());
        View view = new View(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(headerHeight, headerHeight));
        recycleView.setHeaderView(view);

        titleBar = new TitleBar2(context);
        titleBar.setAllBackViewColor(0x66000000);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(0xffffffff);
        titleBar.setTitle("相册");

        addView(titleBar);

        // Loading starts only after adapter exists, because the first page's callback writes into
        // it.
        initLoader();
    }

    private void initLoader() {

        memberLoader = new FansMemberLoader(groupId);

        memberLoader.setListener(new DataListener.Callback() {
            @Override
            public void onDataAdded(ArrayList arrayList) {
                // A null or empty page is treated as the end of the data.
                if (arrayList == null || arrayList.isEmpty()) {
                    hasMore = false;
                    return;
                } else {
                    hasMore = true;
                }

                // Filtering may drop items, so the adapter can grow by less than a page or not at
                // all.
                List newArray = FansGroupRepository.getInstance().filterItems(arrayList);

                adapter.addAll(newArray);

                // every item was filtered out: fetch the next page until enough are shown
                if (newArray.isEmpty() && !arrayList.isEmpty() && adapter.size() < 20) {

                    // For example, if a page of 10 items is all filtered out while the adapter
                    // holds 5, another load is scheduled 200 ms later. Once the adapter holds 20
                    // rows, this loop stops and further pages wait for a scroll.
                    AppController.getInstance().postDelayed(new DelayedTask() {
                        @Override
                        public void execute() {
                            memberLoader.loadNext();
                        }
                    }, 200);
                }
            }

            @Override
            public void onStateChanged(boolean b, boolean b1) {

            }

            @Override
            public void onResult(Object o) {

            }
        });

        memberLoader.loadNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleView.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The page always takes the full size it is offered. The title bar gets the full width,
        // and the list gets both the full width and the full height.
        ViewUtils.measureView(titleBar, width, 0);
        ViewUtils.measureView(recycleView, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtils.layoutView(titleBar, 0, 0);
        ViewUtils.layoutView(recycleView, 0, 0);
    }
}
