/*
 * Shows one fans-group category as a full-screen page: a collapsing cover header over a paged list
 * of groups, both held in a CoordinatorLayout, each child with its own scroll behavior. The
 * constructor builds both children and then calls setupPager, which shows the global loading
 * indicator and requests the first page. Later pages are requested when the footer view fires its
 * action. Each page goes from FansGroupManager through the Pager's callback into the listener,
 * which sets the header cover once and posts the items onto the adapter. The footer action and the
 * page loader share the canLoadMore flag, so a new request can start only after the previous one
 * has returned data.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderRecycleViewBehavior;
import cn.fenbedex.talkmoment.home.user.behavior.WaHeaderScrollBehavior;

import java.util.ArrayList;

import unnamed.DataListener;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestOptions;
import unnamed.LayoutUtil;
import unnamed.PageLoader;
import unnamed.Pager;
import unnamed.StatusBarUtils;

import static unnamed.LayoutUtil.dp;

public class FansGroupDetailView extends CoordinatorLayout {

    private FansGroupHeadView headView;
    private RecycleFooterView loadMoreView; // 加载更多的视图
    private WaRecycleView recycleView; // feed流
    private WaRecycleAdapter adapter; // 适配器，收发数据用的
    private Pager<FansGroupModel> pager;

    /**
     * False while a page request is pending, and it stays false after a request returns no items,
     * so footer taps during a load or after the list has run out do nothing.
     */
    private boolean canLoadMore = true;
    /**
     * True until the first non-empty page arrives; only that page sets the header cover.
     */
    private boolean  firstPage = true;
    /**
     * Only the first non-empty page scrolls the list to the top. Later pages keep the position.
     */
    private boolean scrolledToTop = false;
    private String groupId;
    public FansGroupDetailView(@NonNull Context context, String group) {
        super(context);
        setBackgroundColor(0xFFF1F3F5);

        groupId = group;

        headView = new FansGroupHeadView(getContext());
        // The header title is the group id; FansGroupMembersView passes a section title here.
        headView.setTitle(groupId);
        headView.setTag("head");
        // Both children get MATCH_PARENT params, and the attached behaviors decide how they sit
        // relative to each other.
        addView(headView, createLayoutParams(new WaHeaderScrollBehavior()));
        loadMoreView = new RecycleFooterView(context);
        loadMoreView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onAction() {
                // Checked before asking the pager, so a repeated footer trigger does not start a
                // second load while one is pending.
                if (!canLoadMore) return;
                pager.loadNextPage();
            }
        });
        
        recycleView = new WaRecycleView(getContext()){
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int type) {
                // Every row gets the same item class whatever the type, with its overview part
                // turned off.
                WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                item.setHasOverView(false);
                return item;
            }
        };
        addView(recycleView, createLayoutParams(new WaHeaderRecycleViewBehavior()));
        recycleView.setFooterView(loadMoreView);   

        // Kept so the pager listener can append rows directly.
        adapter = recycleView.getAdapter();
        setupPager();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Black while the page is on screen and restored to white on detach; the header's
        // setTranslationY also switches between these two colours.
        StatusBarUtils.setStatusBarColor(AppController.statusBar, Color.BLACK);
    }

    @Override
    public void onDetachedFromWindow() {
        StatusBarUtils.setStatusBarColor(AppController.statusBar, Color.WHITE);
        super.onDetachedFromWindow();
    }

    /**
     * Full-size params that carry the given CoordinatorLayout behavior.
     */
    public LayoutParams createLayoutParams(Behavior behavior) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setBehavior(behavior);
        return params;
    }


    private void setupPager() {
        firstPage = true;
        pager = new Pager<>();
        pager.setPageLoader(new PageLoader<FansGroupModel>() {
            @Override
            public void loadPage(long cursor, final ResultCallback2 callback) {
                // Blocks footer-triggered loads until this request comes back with a non-empty
                // page.
                canLoadMore = false;
                FansGroupManager.loadGroupsByCategory(groupId, cursor, new ResultCallback2<ArrayList<FansGroupModel>>() {
                    @Override
                    public void onResult(ArrayList<FansGroupModel> models) {
                        // Hidden on every reply, though only the first request showed it.
                        AppController.getController().hideLoading();
                        // A null or empty reply marks the footer as finished and leaves
                        // canLoadMore false; the pager's callback is not invoked, so no listener
                        // sees this reply.
                        if (models == null || models.isEmpty()) {
                            loadMoreView.setNoMore();
                            return;
                        }
                        // A page shorter than 20 items is treated as the last one: for example, 12
                        // items are still delivered but the footer shows no-more. canLoadMore is
                        // set back to true only after the items have been handed to the pager.
                        if (models.size() < 20) loadMoreView.setNoMore();
                        callback.onResult(models);
                        canLoadMore = true;
                    }
                });
            }

            @Override
            public boolean shouldLoad(long cursor, ResultCallback2 callback) {
                return false;
            }

            @Override
            public boolean isLoading() {
                return false;
            }
        });

        pager.addListener(new DataListener.Adapter<FansGroupModel>() {
            @Override
            public void onStateChanged(boolean fetching, boolean empty) {
                // Fires once, on the first state where fetching has ended and the list has data.
                if (!fetching && !empty && !scrolledToTop) {
                    scrolledToTop = true;
                    AppController.getController().post(new DelayedTask() {
                        @Override
                        public void run() {
                            recycleView.scrollToPosition(0);
                        }
                    });
                }
            }

            @Override
            public void onDataLoaded(final ArrayList<FansGroupModel> items) {
                // Empty pages change nothing here.
                if (items == null || items.isEmpty()) return;
                if (firstPage) {
                    // The cover is the categoryBackground of the first group on the first page.
                    headView.loadCover(items.get(0).categoryBackground);
                    firstPage = false;
                }
                for (FansGroupModel model: items) model.loaded = true;

                // Rows are appended in a posted task, not inside the listener callback.
                AppController.getController().post(new DelayedTask() {
                    @Override
                    public void run() {
                        adapter.addAll(items);
                    }
                });
            }

            @Override
            public void onItemLoaded(FansGroupModel model) {
            }
        });
        // Shown only for the first page and hidden again in the load callback.
        AppController.getController().showLoading();
        pager.loadNextPage();
    }



    /**
     * Collapsing header, always dp(120) tall, holding a cover image, a centred title and a back
     * button. setTranslationY turns the header's vertical shift into a progress from 0 to 1, which
     * moves the title into the top bar and fades white to black.
     */
    static class FansGroupHeadView extends FrameLayout {
        private int headHeight = dp(120);
        /**
         * How far the header can shift before only the status-bar and action-bar band remains. For
         * example, a 360 px header with a 72 px status bar and a 168 px action bar gives 120 px.
         */
        private int scrollRange = headHeight - (LayoutUtil.getStatusBarHeight() + LayoutUtil.getActionBarHeight());
        private ImageView coverView;
        private ImageView backButton;
        private TextView titleView;

        public FansGroupHeadView(@NonNull Context context) {
            super(context);
            this.setBackgroundColor(0xFFFFFFFF);

            coverView = new ImageView(getContext());
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(coverView);

            titleView = new TextView(getContext());
            titleView.setTextSize(24);
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView);

            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.ic_back);
            backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppController.getController().goBack();
                }
            });
            addView(backButton);
        }

        public void loadCover(String url) {
            ImageRequestOptions options = new ImageRequestOptions().setOption(ImageOptions.DEFAULT).setPlaceholder(R.drawable.icon_placeholder_user);
            ImageLoader.with(getContext()).load(url).apply(options).into(coverView);
        }

        public void setTitle(String groupId) {
            titleView.setText(groupId);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The title is measured unconstrained so its natural size is known to onLayout and
            // setTranslationY.
            titleView.measure(0, 0);
            LayoutUtil.setSize(backButton, dp(24), dp(24));
            LayoutUtil.setSize(coverView, width, headHeight);
            // The height is always headHeight; the parent's height spec is ignored.
            setMeasuredDimension(width, headHeight);
        }

        @Override
        public void setTranslationY(float translationY) {
            super.setTranslationY(translationY);
            // Undoes the header's shift on the back button so it stays pinned in the top bar.
            backButton.setTranslationY(-translationY);
            // Collapse progress: 0 when unshifted and 1 when shifted by a full scrollRange. For
            // example, a translation of -60 with a range of 120 gives 0.5.
            float radio = Math.abs(translationY / scrollRange);

            // startTop is the title's top when it is vertically centred in the action-bar band
            // below the status bar; both offsets are measured from the spot where onLayout placed
            // the title.
            int startTop = (LayoutUtil.getActionBarHeight() - titleView.getMeasuredHeight()) / 2 + LayoutUtil.getStatusBarHeight();
            int offsetTop = startTop - titleView.getTop();
            int offsetLeft = (backButton.getRight() + dp(16)) - titleView.getLeft();

            // Subtracting translationY cancels the header shift. At progress 0 the title stays
            // where onLayout put it; at progress 1 it sits at startTop, 16dp right of the back
            // button.
            titleView.setTranslationY(radio * offsetTop - translationY);
            titleView.setTranslationX(radio * offsetLeft);
            // The text shrinks linearly from 24 to 18 as the header collapses.
            titleView.setTextSize(24 - radio * 6);

            // The same value goes into red, green and blue at full opacity, so the colour runs
            // from white at 0 to black at 1. For example, progress 0.5 gives 127, which is
            // 0xFF7F7F7F grey.
            int alpha = (int) ((1 - radio) * 255);
            int color = alpha | (alpha << 16) | (alpha << 8) | 0xFF000000;
            backButton.setColorFilter(color);
            titleView.setTextColor(color);
            // The cover fades out, leaving the white header background.
            coverView.setAlpha(1 - radio);

            // The status bar turns white only when progress is exactly 1, when the header shows
            // white; at any other progress it is black.
            if (radio == 1) {
                StatusBarUtils.setStatusBarColor(AppController.statusBar, Color.WHITE);
            }else {
                StatusBarUtils.setStatusBarColor(AppController.statusBar, Color.BLACK);
            }

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The back button is vertically centred in the action-bar band under the status bar,
            // 16dp from the left; the title is centred horizontally, 70dp from the top.
            int startTop = (LayoutUtil.getActionBarHeight() - backButton.getMeasuredHeight()) / 2 + LayoutUtil.getStatusBarHeight();
            LayoutUtil.setPosition(coverView, 0, 0);
            LayoutUtil.setPosition(backButton, dp(16), startTop);
            LayoutUtil.setPosition(titleView, (this.getMeasuredWidth() - titleView.getMeasuredWidth()) / 2, dp(70));
        }
    }
}
