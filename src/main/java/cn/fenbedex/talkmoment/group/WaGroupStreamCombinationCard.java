/*
 * Shows a recommended group post as a card: a header, the post's chat cards as a list, and an
 * action footer, stacked in an inner container, with danmu overlays laid out on a repeating timer.
 * setModel binds the CardData, registers the card with the list bridge for model changes, and
 * observes the post's WaBasicCardStateModel so that any state change rebinds the header and
 * footer. Touch dispatch adds a 500 ms long press that cancels the children's gesture and opens a
 * DanmuHost at the press point. A plain click opens a full-screen detail view unless the bridge is
 * locked. release removes the observer, the danmus and the pending timer.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.danmu.DanmuCornerHelper;
import cn.fenbedex.talkmoment.danmu.DanmuHost;
import cn.fenbedex.talkmoment.danmu.DanmuView;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActivityRouter;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.OnSafeClickListener;

public class WaGroupStreamCombinationCard extends WaGroupStreamBasicCard implements Playable, StreamModelListener, Observer {
    /**
     * The news audio model found among the post's cards, or null. When set, it becomes the mRecord
     * of every list item.
     */
    protected AudioDataModel mNewsModel;

    private RecommendCard mRecommendModel;

    /**
     * Set to true when any card has type "news", and reset to false at the start of every
     * setModel.
     */
    private boolean mIsNewsCard;

    private WaBasicCardStateModel mStateModel;
    /**
     * Only views added through addDanmuView, so clearDanmus removes those and nothing else.
     */
    private ArrayList<DanmuView> mDanmuViews = new ArrayList<>();

    /**
     * The delay in milliseconds between danmu layout passes. The default of 1000 * 20 is 20
     * seconds, and showDanmus(int) replaces it.
     */
    private int showDanmuDuration = 1000 * 20;

    public CardContainer mCardView;


    /**
     * The latest event seen by dispatchTouchEvent. The long-press runnable copies it to build its
     * cancel event.
     */
    private MotionEvent mLastMotion;

    public WaGroupStreamCombinationCard(Context context) {
        super(context, 0);

        mCardView = new CardContainer(context);
        addView(mCardView);

        setBackgroundColor(0x08000000);
        setClipChildren(false);

        setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (StringUtils.shouldIgnoreClick(getContext())) {
                    return;
                }

                // While the bridge is locked, clicks do nothing. setStreamListBridge also skips
                // the ripple in that state.
                if (mStreamListBridge.isLocked) {
                    return;
                }
                showDetailView();
            }
        });
    }

    public void disableBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }


    private void showDetailView() {

        // Takes the first group that is not null, in this order: the bridge's group, the state
        // model's mFromGroup, then the recommend data's fansGroup.
        FansGroupModel group = mStreamListBridge.fansGroup;
        if (group == null) {
            group = mStateModel.mFromGroup;
        }
        if (group == null) {
            group = mRecommendModel.fansGroup;
        }

        GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(),mRecommendModel);
        detailView.setGroupModel(group);
        AppController.getInstance().showFullView(detailView, (ActivityRouter.Callback) null);
    }

    @Override
    public void setStreamListBridge(GroupListBridge bridge) {
        super.setStreamListBridge(bridge);
        mCardView.setListBridge(bridge);

        if (!mStreamListBridge.isLocked) {
            setForeground(getResources().getDrawable(R.drawable.bkg_wa_common_ripple));
        }
    }

    @Override
    public void setModel(CardData model) {
        mIsNewsCard = false;
        mRecommendModel = model.recommendData;
        // A post without a message only shows a toast and returns before mModel changes, so the
        // card keeps its earlier content.
        if (mRecommendModel.message == null) {
            AppController.getInstance().showToast("这个帖子已经消失了");
            return;
        }
        // Items are cleared only when a different model replaces the bound one. Rebinding the same
        // object through onStreamModelChanged keeps the current item views.
        if (mModel != null && model != mModel) {
            mCardView.listView.clearItems();
        }
        mModel = model;
        mNewsModel = null;
        model.setCard(this);
        // After this registration, onStreamModelChanged is called for this model.
        mStreamListBridge.registerListener(model, this);

        // Stop observing the previous post's state first; otherwise updates from an old post would
        // rebind this card.
        if (mStateModel != null) {
            mStateModel.deleteObserver(this);
        }
        mStateModel = mRecommendModel.cardState;
        // A missing state model is created and stored back on the recommend data, so later binds
        // of the same post share one observable.
        if (mStateModel == null) {
            mStateModel = new WaBasicCardStateModel();
            mRecommendModel.cardState = mStateModel;
        }
        mStateModel.addObserver(this);


        ArrayList<ChatCard> cards = mRecommendModel.message.cards;
        // With no cards, the method returns after the observer setup. The list keeps whatever it
        // holds (already cleared above if the model changed), and no danmu pass is scheduled.
        if (cards == null) return;
        ArrayList itemViewList = new ArrayList<CardModel>();
        for (ChatCard card : cards) {
            CardModel cardModel = new CardModel(card);
            // If several cards are of type news, the last one wins, because mNewsModel is
            // overwritten on each match.
            if ("news".equals(cardModel.getType())) {
                mIsNewsCard = true;
                mNewsModel = (AudioDataModel) card.getDataModel();
                String url = mNewsModel.url;
            }
            itemViewList.add(cardModel);
        }
        if (mNewsModel != null) {
            for (Object item : itemViewList) {
                CardModel cardModel = (CardModel) item;
                cardModel.mRecord = mNewsModel;
            }
        }
        mCardView.setItemList(itemViewList);


        // Removes the old danmu views and any pending pass, then schedules the first layout pass
        // 250 ms later.
        clearDanmus();
        AppController.getInstance().removeCallbacks((Runnable) layoutDanmuRunnable);
        AppController.getInstance().postDelayed(layoutDanmuRunnable, 250L);

    }

    boolean hasPerformedLongPress = false; // 是否执行了长按事件

    /**
     * Runs 500 ms after ACTION_DOWN unless a move, up or cancel removes it first. It sends a
     * copied ACTION_CANCEL through the superclass dispatch so children and the click abort their
     * gesture, then opens the DanmuHost at the raw down point.
     */
    Runnable longClickRunnable = new Runnable() {
        @Override
        public void run() {
            hasPerformedLongPress = true;

            MotionEvent newEvent = null;
            newEvent = MotionEvent.obtain(mLastMotion);
            newEvent.setAction(MotionEvent.ACTION_CANCEL);
            WaGroupStreamCombinationCard.super.dispatchTouchEvent(newEvent);

            DanmuHost danmuHost = DanmuHost.obtain(getContext(), (View) getParent());
            if (danmuHost != null) {
                danmuHost.showAt((int) downX, (int) downY);
            }
        }
    };

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used both for the move threshold and for
     * placing the DanmuHost.
     */
    float downX = 0;
    float downY = 0;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.mLastMotion = ev;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hasPerformedLongPress = false;
                downX = (ev.getRawX());
                downY = (ev.getRawY());

                checkForLongClick();
                break;
            case MotionEvent.ACTION_MOVE:
                float absMoveX = (Math.abs(ev.getRawX() - downX));
                float absMoveY = (Math.abs(ev.getRawY() - downY));
                // Moving more than 10dp along either axis removes the pending long press.
                if (absMoveX > LayoutUtil.dpToPxFloat(10) || absMoveY > LayoutUtil.dpToPxFloat(10)) {
                    removeCallbacks(longClickRunnable);
                }
                // Once the long press has fired, moves are consumed here and the parent is asked
                // not to intercept, so children get no more events from this gesture.
                if (hasPerformedLongPress) {
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // An ACTION_UP after a long press is consumed, so it never reaches the click
                // listener.
                if (hasPerformedLongPress) {
                    return true;
                } else {
                    removeCallbacks(longClickRunnable);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longClickRunnable);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkForLongClick() {
        hasPerformedLongPress = false;
        postDelayed(longClickRunnable, 500L);
    }

    /**
     * Copies the current post's danmus into a new list and hands it to DanmuCornerHelper, then
     * reschedules itself after showDanmuDuration. The pass therefore repeats until setModel,
     * showDanmus or release removes it. When there is no recommend data, it returns without
     * rescheduling.
     */
    private DelayedTask layoutDanmuRunnable = new DelayedTask() {
        @Override
        public void execute() {
            if (mModel.recommendData == null) {
                return;
            }


            ArrayList modelList = new ArrayList<>();
            for (int i = 0; i < mModel.recommendData.danmus.size(); i++) {
                modelList.add(mModel.recommendData.danmus.get(i));
            }
            DanmuCornerHelper.getInstance().layoutDanmus(WaGroupStreamCombinationCard.this, modelList);
            AppController.getInstance().removeCallbacks((Runnable) layoutDanmuRunnable);
            AppController.getInstance().postDelayed(layoutDanmuRunnable, showDanmuDuration);
        }
    };

    public void showDanmus() {
        showDanmus(1000 * 20);
    }

    /**
     * Clears the current danmu views, sets the repeat period, and posts a pass to run at once
     * instead of after the usual 250 ms delay.
     */
    public void showDanmus(int duration) {
        clearDanmus();
        showDanmuDuration = duration;
        if (layoutDanmuRunnable != null) {
            AppController.getInstance().removeCallbacks((Runnable) layoutDanmuRunnable);
            AppController.getInstance().post(layoutDanmuRunnable);
        }
    }


    private void clearDanmus() {
        for (View item : mDanmuViews) {
            LayoutUtil.removeFromParent(item);
        }
        mDanmuViews.clear();
    }

    /**
     * Playable.stop is forwarded to the list's stopMedia. play does the same with playMedia.
     */
    @Override
    public void stop() {
        mCardView.stop2();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The container is measured at the card's width. The card adds 12dp below the container's
        // measured height, and onLayout places the container at the top-left.
        LayoutUtil.measure(mCardView, width, 0);
        setMeasuredDimension(width, mCardView.getMeasuredHeight() + LayoutUtil.dpToPx(12));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(mCardView, 0, 0);
    }


    public void hideDelBtn() {
        mCardView.headerView.hideMoreButton();
    }

    public void hidePickOrDiss() {
        mCardView.footerView.hideAdminAction();
    }

    public ArrayList<WaBaseRecycleItem> getItems() {
        return  mCardView.listView.getItems();
    }

    public GroupPostActionBar getFooterView() {
        return mCardView.footerView;
    }
    @Override
    public void play() {
        mCardView.listView.playMedia();
    }

    public void addDanmuView(DanmuView danmuView) {
        addView(danmuView);
        mDanmuViews.add(danmuView);
    }


    /**
     * Changes to any other model are ignored. Rebinding the same object goes through setModel
     * without clearing the list.
     */
    @Override
    public void onStreamModelChanged(CardData newModel) {
        if (newModel != mModel) {
            return;
        }
        setModel(newModel);
    }

    /**
     * Any notification from the state model rebinds the footer and header with the current model
     * and bridge. The arg value is not used.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof WaBasicCardStateModel) {
            final GroupPostActionBar footer = mCardView.footerView;
            final GroupPostCardView header = mCardView.headerView;
            if (footer != null) {
                footer.bind(mModel, mStreamListBridge);
            }
            if (header != null) {
                header.bind(mModel, mStreamListBridge);
            }
        }
    }

    /**
     * Detaches from the state model, releases the container's header, footer and items, then
     * removes the danmus and the pending layout pass.
     */
    @Override
    public void release() {
        super.release();
        if (mStateModel != null) {
            mStateModel.deleteObserver(this);
        }
        mCardView.release2();
        if (layoutDanmuRunnable != null) {
            DanmuCornerHelper.getInstance().removeDanmus(this);
            AppController.getInstance().removeCallbacks((Runnable) layoutDanmuRunnable);
        }
    }

    /**
     * Stacks the header, list and footer vertically at full width. Its height is the sum of the
     * three measured heights.
     */
    class CardContainer extends ViewGroup {

        public final GroupPostCardView headerView;
        public CombinationCardListView listView;
        private final GroupPostActionBar footerView;

        public CardContainer(Context context) {
            super(context);

            headerView = new GroupPostCardView(context);
            addView(headerView);

            listView = new CombinationCardListView(context);
            addView(listView);

            footerView = new GroupPostActionBar(context,WaGroupStreamCombinationCard.this);
            addView(footerView);
        }

        /**
         * The list is filled first. Then the footer and header are bound to the outer card's
         * current model and bridge.
         */
        public void setItemList(ArrayList<CardModel> modelList) {
            listView.setModelList(modelList);

            footerView.bind(WaGroupStreamCombinationCard.this.mModel, WaGroupStreamCombinationCard.this.mStreamListBridge);
            headerView.bind(WaGroupStreamCombinationCard.this.mModel, WaGroupStreamCombinationCard.this.mStreamListBridge);
        }

        public void setListBridge(GroupListBridge bridge) {
            listView.setListBridge(bridge);
        }


        public void stop2() {
            listView.stopMedia();
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int top = 0;

            LayoutUtil.measure(headerView, width, 0);
            top += headerView.getMeasuredHeight();

            // A raw 0 height spec means UNSPECIFIED mode with size 0, so the list picks its own
            // height. Example: a header of 100, a list of 300 and a footer of 50 give a container
            // 450 high.
            listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            top += listView.getMeasuredHeight();
            LayoutUtil.measure(footerView, width, 0);
            top += footerView.getMeasuredHeight();

            setMeasuredDimension(width, top);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = 0;
            LayoutUtil.layout(headerView, 0, 0);
            top += headerView.getMeasuredHeight();

            LayoutUtil.layout(listView, 0, top);
            top += listView.getMeasuredHeight();

            LayoutUtil.layout(footerView, 0, top);
        }

        public void release2() {
            if(headerView != null){
                headerView.cancelAvatarLoad();
            }
            if(footerView != null){
                footerView.release();
            }
            listView.clearItems();
        }
    }
}
