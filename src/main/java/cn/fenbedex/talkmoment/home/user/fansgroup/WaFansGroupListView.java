/*
 * The user's fan-groups screen: a LoadingView wrapping a pull-to-refresh list.
 * getFansGroupListData asks FansGroupManager for the sections and appends each one to
 * groupAdapter. When the recommended groups arrive, it adds a blank model at the end for the
 * create-group footer, hands the list to the recycler's adapter and stops the loader and spinner.
 * groupAdapter is replaced before each load, on attach and on pull, so every load builds from
 * empty.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import java.util.ArrayList;

import unnamed.ActivityRouter;
import unnamed.EmptyView;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.UserManager;

public class WaFansGroupListView extends ViewGroup {

    /**
     * The recycler's own adapter, which holds what is on screen; groupAdapter assembles the
     * sectioned list before it is handed over here.
     */
    private WaRecycleAdapter recycleAdapter;
    private WaPullRecycleView pullRecycleView;
    /**
     * The only child added; it takes the pull list as its content, fills the whole view and sits
     * at 0,0.
     */
    private LoadingView footerLoader;

    /**
     * Measured and placed over the whole view only when non-null.
     */
    private EmptyView emptyView;
    private GroupListAdapter groupAdapter;


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing is loaded for a logged-out user; the list stays as constructed.
        if (!UserManager.getInstance().isLogined()){

            return;
        }
        // A fresh adapter on each attach keeps a detach and reattach from appending the sections a
        // second time.
        groupAdapter = new GroupListAdapter();
        getFansGroupListData();
    }

    public void getFansGroupListData(){
        // The spinner is turned on before the request; both onEmpty and onRecommendedGroups turn
        // it off.
        pullRecycleView.setRefreshing(true);
        FansGroupManager.getInstance().loadUserGroups(new FansGroupManager.GroupListCallback() {
            @Override
            public void onEmpty() {
                // The footer loader is hidden and the refresh spinner stopped on an empty result.
                footerLoader.hide();
                if (pullRecycleView.isRefreshing()){
                    pullRecycleView.setRefreshing(false);
                }
            }

            @Override
            public void onHostGroup(FansGroupModel fansGroupModel) {
                groupAdapter.addItem(fansGroupModel);
            }

            @Override
            public void onOwnedGroups(ArrayList<FansGroupModel> arrayList) {
                groupAdapter.addItems(arrayList);
            }

            @Override
            public void onJoinedGroups(ArrayList<FansGroupModel> arrayList) {
                groupAdapter.addJoinedGroups(arrayList);
            }

            @Override
            public void onRecommendedGroups(ArrayList<FansGroupModel> arrayList) {
                footerLoader.setLoading(false);
                groupAdapter.addRecommendedGroups(arrayList);
                // The blank model added at the end lands on the last position, which
                // FansGroupListRecycleView renders as the create-group FooterView.
                groupAdapter.getItems().add(new FansGroupModel());
                // The display takes the groupAdapter's item list, blank footer model included.
                recycleAdapter.replaceWith(groupAdapter.getItems());

                // The refresh spinner is stopped here and on an empty result.
                if (pullRecycleView.isRefreshing()){
                    pullRecycleView.setRefreshing(false);
                }
            }

            @Override
            public void onOtherGroups(ArrayList<FansGroupModel> arrayList) {
                groupAdapter.addOtherGroups(arrayList);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
        LayoutUtil.setSize(footerLoader, width, height);
        if (emptyView != null) {
            LayoutUtil.setSize(emptyView, width, height);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(footerLoader, 0, 0);
        if (emptyView != null) {
            LayoutUtil.setPosition(emptyView, 0, 0);
        }
    }


    protected WaFansGroupListView() {
        super(null);
    }

    /**
     * The user's groups by section in a pull-to-refresh list that ends with the "创建圈子" row;
     * the loader covers the list until they arrive. A pull loads them afresh.
     */
    public WaFansGroupListView(Context context) {
        super(context);
        setBackgroundColor(0xFFF1F3F5);
        groupAdapter = new GroupListAdapter();
        FansGroupListRecycleView recycleView = new FansGroupListRecycleView(this, context);
        recycleAdapter = recycleView.getAdapter();
        pullRecycleView = new WaPullRecycleView(context, recycleView);
        pullRecycleView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts from a new empty adapter; the current rows stay visible until
                // onRecommendedGroups replaces them.
                groupAdapter = new GroupListAdapter();
                getFansGroupListData();
            }
        });
        footerLoader = new LoadingView(context);
        footerLoader.setContent(pullRecycleView);
        addView(footerLoader);
    }

    /**
     * Create-group row: a white rounded card 92 dp high with an icon and the text "创建圈子"; a tap
     * opens a FansGroupEditView page. It is an inner class, so FansGroupListRecycleView creates it
     * through its owner.
     */
    class FooterView extends WaBaseRecycleItem<FansGroupModel> {

        private ImageView mFindView;
        private TextView mFindTextView;
        private View mWhiteBg;

        /**
         * The inset between the row edge and the white card on each side; at width w the card is w
         * − 4 dp wide and 88 dp high.
         */
        private int mPaddingSide = LayoutUtil.dp(2);

        public FooterView(final Context context) {
            super(context);
            final GradientDrawable drawableWhite = new GradientDrawable();
            drawableWhite.setCornerRadius(LayoutUtil.dp(6));
            drawableWhite.setColor(Color.WHITE);
            mWhiteBg = new View(context);
            mWhiteBg.setBackground(drawableWhite);
            addView(mWhiteBg);
            mFindView = new ImageView(context);
            mFindView.setImageResource(R.drawable.icon_creat_fans_group);
            addView(mFindView);
            mFindTextView = new TextView(context);
            mFindTextView.setTextColor(0xff424242);
            mFindTextView.setTextSize(15);
            mFindTextView.setText("创建圈子");
            mFindTextView.getPaint().setFakeBoldText(true);
            addView(mFindTextView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FansGroupEditView emotionShopView = new FansGroupEditView(context);
                    AppController.getInstance().openPage(emotionShopView, new ActivityRouter.Options());
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = LayoutUtil.dp(92);
            mFindView.measure(0, 0);
            mFindTextView.measure(0, 0);
            // Icon and text are measured at their natural size; only the card gets an explicit
            // size.
            LayoutUtil.setSize(mWhiteBg, w - mPaddingSide * 2, h - mPaddingSide * 2);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.setPosition(mWhiteBg, mPaddingSide, mPaddingSide);
            int startX = mPaddingSide + LayoutUtil.dp(12);
            // Icon and text are each centred vertically on their own; the icon starts 14 dp from
            // the left (2 dp inset + 12 dp), and the text starts 8 dp after the icon's right edge.
            int startY = (getMeasuredHeight() - mFindView.getMeasuredHeight()) / 2;
            LayoutUtil.setPosition(mFindView, startX, startY);
            startX = mFindView.getRight() + LayoutUtil.dp(8);
            startY = (getMeasuredHeight() - mFindTextView.getMeasuredHeight()) / 2;
            LayoutUtil.setPosition(mFindTextView, startX, startY);
        }

        @Override
        protected void onModelChanged(FansGroupModel fansGroupModel) {

        }

    }
}
