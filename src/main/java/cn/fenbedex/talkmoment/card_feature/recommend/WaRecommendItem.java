/*
 * Shows one recommended card's comment thread as a pager page: a paged chat list inside a
 * pull-to-refresh layout, with an unread-count badge and a back-to-top button stacked at the
 * bottom right. setModel resets all state and calls requestRoomData, which fetches a room cursor
 * over HTTP. It then builds a backward provider (used by pull-to-refresh and list reloads), a
 * forward provider (used for paging and live messages) and, when a target message id is set, a
 * provider that loads the messages around it. Each loaded page passes through formResponsData,
 * which wraps messages as cards and inserts them at the head or the tail. Outgoing text and
 * uploaded images are sent through LabManager.sendJson with the user id and the room cursor.
 * Because sending reads the forward provider's cursor, it only works after the room request has
 * finished.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.card_feature.flow.FlowStateView;
import cn.fenbedex.talkmoment.chat.ChatBarInterface;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.UploadProgressData;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.CardSelectionState;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.chat.list.UnreadBadgeView;
import cn.fenbedex.talkmoment.chat.list.WaActionCard;
import cn.fenbedex.talkmoment.chat.list.WaChatListLinearManager;
import cn.fenbedex.talkmoment.chat.list.WaChatListView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.WaLabModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommentActionBar;
import unnamed.RecommendInputView;
import unnamed.MessageEventListener;
import unnamed.EventBus;
import unnamed.EventTracker;
import unnamed.HttpClient;
import unnamed.Logger2;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.DataListener;
import unnamed.ImageCompressBuilder;
import unnamed.CompressCallback;
import unnamed.QiniuUploader;
import unnamed.UserManager;

/**
 * Registers itself as three listeners: the card's selection listener in setModel, the chat bar's
 * interface when the page is selected, and an EventBus listener between attach and detach.
 */
public class WaRecommendItem extends WaBaseViewPagerItem<RecommendCard> implements CommentActionBar.ActionClickListener, RecommendCard.SelectionListener, ChatBarInterface, MessageEventListener {
    private ImageView mBackTopBtn;

    protected WaRecycleAdapter mRecycleAdapter;
    private WaChatListView mChatListView;
    private LinearLayoutManager mLayoutManager;
    private UnreadBadgeView mNotifyNumPop;

    protected SwipeRefreshLayout mRefreshLayout;

    private RecommendInputView mChatBar;

    /**
     * Set to true in onSizeChanged when the height shrinks by more than mMaxHeight, and set to
     * false otherwise.
     */
    private boolean mIsInputUp;


    /**
     * Text message held while the list reloads through initLastPosition. It is appended by
     * addInputTextModel once the backward page arrives in formResponsData.
     */
    private WaLabChatModel mInputTextModel;
    /**
     * Image placeholder held the same way as mInputTextModel. It is consumed by the "last" branch
     * of formResponsData.
     */
    private WaLabChatModel mInputImageModel;


    /**
     * The load-more card whose spinner is started by action 13 before the forward provider fetches
     * a page.
     */
    private WaActionCard mActionCard;

    private FlowStateView mFooterView;

    /**
     * All three providers share the room cursor from requestRoomData. setModel sets them to null
     * so that callbacks arriving late are dropped by the null checks in formResponsData.
     */
    protected HistoryFeedBackward mLastProvider;
    protected  NearMessageHistory mIndexProvider;
    protected HistoryFeedForward mNextProvider;
    /**
     * Action bridge handed to the list view. It dispatches card actions by number in onAction and
     * also carries recommendCard, hasInput and hasHeader.
     */
    private CardSelectionState mListBridge;

    /**
     * Comment being replied to. When it is non-null, outgoing text and images are inserted right
     * after it, and their request JSON is built from its extra data.
     */
    private CardModel mCommentModel;

    /**
     * Height drop, 80dp, above which onSizeChanged treats a resize as the keyboard opening.
     */
    private int mMaxHeight;

    private int mBackTopBtnSize;
    private int mPadding;
    private int mBackTopPadding;

    private int mChatListHeight;
    /**
     * True when the forward provider exists and either provider reports no more pages. Live
     * messages then scroll the list instead of raising the badge.
     */
    private boolean mIsBottom=false;

    /**
     * Live messages that arrived while the list was not at the bottom. The position of the first
     * one sets the badge count.
     */
    private ArrayList<CardModel> mPreShowList;
    /**
     * Id of the message to jump to after loading; 0 means no jump. formResponsData resets it to 0
     * once the card is found.
     */
    private long mMsg_id;
    /**
     * When true, the next onSelectChanged(1) only clears this flag and keeps mCommentModel.
     * sendImage resets it to false.
     */
    private boolean mIsCommendRequest = false;

    /**
     * Set after the user sends something or a live message arrives. While it is true, reaching the
     * footer clears the footer text instead of loading another forward page.
     */
    private boolean mIsReply;

    /**
     * Builds a page with both a list header and an input.
     */
    public WaRecommendItem(@NonNull Context context) {
        super(context);
        initView(context, true, true);
    }

    /**
     * Builds a page with no header; hasInput controls only the list bridge flag.
     */
    public WaRecommendItem(@NonNull Context context, boolean hasInput) {
        super(context);
        initView(context, false, hasInput);
    }

    /**
     * Dimensions are converted from dp once here; onMeasure and onLayout read them afterwards.
     */
    private void initView(Context context, boolean hasHeader, boolean hasInput) {
        setFocusableInTouchMode(true);
        mMaxHeight = LayoutUtil.dp(80);
        mBackTopBtnSize = LayoutUtil.dp(32);
        mBackTopPadding = LayoutUtil.dp(8);
        mPadding = LayoutUtil.dp(8);
        mPreShowList=new ArrayList<>();
        // Action 14 uploads an image card again, 13 loads more comments, 15 requires group
        // membership, 16 syncs like state, and 17 sends a message.
        mListBridge = new CardSelectionState() {
            @Override
            public void onAction(int action, Object data) {
                switch (action) {
                    case 14:
                        CardModel card = (CardModel) data;
                        String url = card.getData();
                        try {
                            // If the card data is not JSON or has no "result" array, the exception
                            // is swallowed and url keeps the raw data string. Otherwise url is the
                            // native_src of the first result.
                            JSONObject jo = new JSONObject(card.getData());
                            JSONArray ja = jo.getJSONArray("result");
                            if (ja != null && ja.length() > 0) {
                                JSONObject img = ja.getJSONObject(0);
                                url = img.getString("native_src");
                            }
                        } catch (JSONException e) {
                        }
                        // Re-uploads at position 0 with the card's own model; the position
                        // argument is not used by uploadImages.
                        WaRecommendItem.this.uploadImages(url, 0, card, (WaLabChatModel) card.getModel());
                        break;
                    case 13:
                        LabManager.getInstance().reportEvent("readComment", mModel.legoId);
                        EventTracker.getInstance().track(getContext(), "comment_more");
                        mActionCard = (WaActionCard) data;
                        mActionCard.startLoading();
                        mNextProvider.loadPage();
                        break;
                    case 15:
                        // When joined is false, this opens the group identified by groupId, shows
                        // a toast and stops; otherwise the action ends with no further effect.
                        if (!joined) {
                            FansGroupManager.getInstance().enterGroupById(getContext(), groupId);
                            StringUtils.showToast(getContext(), "请先加入圈子");
                            return;
                        }
                        break;
                    case 16:
                        CardModel card2 = (CardModel) data;
                        WaBasicCardStateModel stateModel = card2.getStateModel();
                        long msgId = stateModel.getMsgId();
                        boolean liked = stateModel.isLiked();
                        // Only a like is reported; unliking skips the event but still syncs the
                        // other cards.
                        if (liked) {
                            LabManager.getInstance().reportEventWithDetails("likeComment", mModel.legoId, stateModel.getUserFrom(), stateModel.getLegoId(), null);
                        }
                        if (mRecycleAdapter == null) {
                            return;
                        }
                        // The same message can appear in more than one card. Every other card with
                        // the same msgId gets the liked flag and like count of the card that
                        // changed, and the source card is skipped by identity.
                        int size = mRecycleAdapter.size();
                        for (int i = 0; i < size; i++) {
                            CardModel cardModel = (CardModel) mRecycleAdapter.get(i);
                            if (cardModel == card2) {
                                continue;
                            }
                            if (cardModel.getStateModel().getMsgId() == msgId) {
                                cardModel.mState.setLiked(liked);
                                cardModel.mState.setLikeNum(stateModel.getLikeNum());
                                cardModel.mState.updateState();
                            }
                        }
                        break;
                    case 17:
                        // The data must be a ChatMessage, because sendWithTip casts it.
                        sendWithTip(data);
                        break;
                }

            }
        };
        mListBridge.hasInput = hasInput;
        mListBridge.hasHeader = hasHeader;
        mChatListView = new WaChatListView(context, mListBridge);

        mChatListView.setLayoutManager(new WaChatListLinearManager(getContext(), null));

        mChatListView.addItemDecoration(new RecommendItemDecoration(context));

        mFooterView = new FlowStateView(context);

        // Tapping the footer, for example in its retry state, fetches the next forward page.
        mFooterView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onAction() {
                if (mNextProvider == null) return;
                mNextProvider.loadPage();
            }
        });

        mChatListView.setFooterView(mFooterView);
        mChatListView.closeDefaultAnimator();
        // When scrolling stops, the back-to-top button is shown only if the estimated scroll
        // distance exceeds the list height, and then footer paging is checked. Every scroll step
        // also refreshes mIsBottom and the badge.
        mChatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (getScrollYDistance() > mChatListView.getMeasuredHeight()) {
                        mBackTopBtn.setVisibility(View.VISIBLE);
                    } else {
                        mBackTopBtn.setVisibility(View.GONE);
                    }
                    boolCanRequestNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateBottomState();
            }
        });

        // Pull-to-refresh starts disabled. initLastPosition enables it and initNextPosition
        // disables it again; a pull loads a backward page, which formResponsData inserts at the
        // head.
        mRefreshLayout = new SwipeRefreshLayout(context);
        mRefreshLayout.setProgressViewOffset(true, 0, LayoutUtil.dp(80));
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mLastProvider == null) return;
                mLastProvider.loadPage();
            }
        });

        mRefreshLayout.addView(mChatListView);

        addView(mRefreshLayout);
        // Both are cached after the list view is built; getScrollYDistance and the click handlers
        // depend on them.
        mRecycleAdapter = mChatListView.getAdapter();
        mLayoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();

        mNotifyNumPop = new UnreadBadgeView(context);
        // Tapping the badge discards the pending live messages. If the forward provider has more
        // pages, the list is rebuilt through the backward provider; otherwise it scrolls to the
        // end. mNextProvider must already exist.
        mNotifyNumPop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreShowList.clear();
                if(mNextProvider.isHasMore()){
                    initLastPosition();
                }else {
                    scrollToBottom();
                }
                EventTracker.getInstance().track(getContext(),"theme_newmessege");
            }
        });

        mNotifyNumPop.setCount(0);
        addView(mNotifyNumPop);

        mBackTopBtn = new ImageView(context);
        mBackTopBtn.setImageResource(R.drawable.ic_back_top);
        // Tapping back-to-top rebuilds the list from the forward provider's start when earlier
        // pages exist; otherwise it scrolls smoothly to position 0 and hides itself.
        mBackTopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().track(getContext(),"theme_top");
                if(mLastProvider.isHasPrevious()){
                    initNextPosition();
                }else{
                    mChatListView.smoothScrollToPosition(0);
                    mBackTopBtn.setVisibility(View.GONE);
                }

            }
        });

        addView(mBackTopBtn);
    }

    /**
     * Rebuilds the list from the forward provider's start position. The empty adapter makes
     * formResponsData scroll to the top when the first "next" page arrives.
     */
    private void initNextPosition(){
        mRecycleAdapter.clear();
        mRefreshLayout.setEnabled(false);
        mNextProvider.resetStartPosition();
        mNextProvider.loadPage();
    }

    /**
     * Rebuilds the list from the backward provider's start. Its page is inserted at index 0
     * together with any held text or image message, and pull-to-refresh is enabled for earlier
     * pages.
     */
    private void initLastPosition(){
        mRecycleAdapter.clear();
        mRefreshLayout.setEnabled(true);
        mLastProvider.resetStartPosition();
        mLastProvider.loadPage();
    }

    /**
     * Pages forward only when the last visible row is the footer view, meaning the user has
     * scrolled to the end of the loaded cards.
     */
    private void boolCanRequestNextPage(){
        LinearLayoutManager layoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();
        View viewByPosition = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        if (viewByPosition instanceof FlowStateView) {
            if (mNextProvider == null) return;
            if(mIsReply){
                mFooterView.clearText();
            }else{
                mNextProvider.loadPage();
            }

        }
    }

    public void setChatBar(RecommendInputView chatBar) {
        this.mChatBar = chatBar;
    }

    //评论数+1
    private void addComments() {
        // Raises the card's shown comment count by one, for example from 5 to 6, and redraws its
        // state. It does nothing if the card or its state is missing.
        if (mChatListView.mListBridge.recommendCard != null) {
            WaBasicCardStateModel stateModel = mChatListView.mListBridge.recommendCard.cardState;
            if (stateModel != null) {
                long replyCount = stateModel.getCommentNum();
                replyCount++;
                stateModel.setCommentNum(replyCount);
                stateModel.updateState();
            }
        }
    }

    /**
     * obj arrives either as the replied comment's extra data or as a refer_msg_id/refer_position
     * object. This adds uid, the room cursor, a content object with the data and a "userbot_<uid>"
     * sender, and the time. The model is tracked as pending under message_id before sending. A
     * JSON error is printed and nothing is sent.
     */
    private void emitMessage(WaLabChatModel model, JSONObject obj, long message_id) {
        try {
            int uid = UserManager.getInstance().getUserId();

            obj.put("uid", uid);
            obj.put("room", mNextProvider.getCursor());

            JSONObject object = new JSONObject();
            object.put("data", model.mData);
            object.put("from", "userbot_" + uid);
            obj.put("content", object);
            obj.put("time", model.getTime());

            LabManager.getInstance().trackPending(model, message_id);
            LabManager.getInstance().sendJson("message", obj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private boolean isIgnoreType(String type) {
        switch (type) {
            case "action":
            case "new_line":
            case "combination_theme":
            case "bosses_recommend":
            case "request_upload_image":
            case "notification":
            case "padding":
            case "time":
            case "topic_change":
            case "fansgroup_combination_theme":
            case "commend_group":
                return true;
        }

        return false;
    }


    /**
     * mIsBottom is recomputed on every scroll. The badge drops to zero when nothing is pending;
     * otherwise updateNum recounts it, and it also clears the badge when mIsBottom is true.
     */
    private void updateBottomState() {
        mIsBottom=false;
        if (mNextProvider!=null&&(!mNextProvider.isHasMore()||!mLastProvider.isHasMore())) {
            mIsBottom=true;
        }
        if(mPreShowList.isEmpty()) {
            mNotifyNumPop.setCount(0);
        }else{
            updateNum();
        }
    }


    /**
     * Targets size() + 1, past the last card's index of size() - 1, so the scroll runs to the end
     * of the list rows.
     */
    private void scrollToBottom(){
        mChatListView.smoothScrollToPosition(mRecycleAdapter.size() + 1);
    }

    /**
     * Estimates the pixel offset by assuming every row is 96dp tall. For example, with first
     * visible position 3, dp(96) = 288px and a first-row top of -40px, the result is 3*288 + 40 =
     * 904. A first visible view must exist.
     */
    public int getScrollYDistance() {
        int position = mLayoutManager.findFirstVisibleItemPosition();
        View firstVisiableChildView = mLayoutManager.findViewByPosition(position);
        int itemHeight = firstVisiableChildView.getTop();
        return position * LayoutUtil.dp(96) - itemHeight;
    }


    /**
     * Counts the cards from the first pending live message to the end of the adapter. For example,
     * with 20 cards and the first pending card at index 17, the badge shows 3. At the bottom, the
     * pending list is cleared instead.
     */
    private void updateNum(){
        if(mPreShowList==null||mPreShowList.size()<1) return;
        if(mIsBottom){
            mPreShowList.clear();
            mNotifyNumPop.setCount(0);
            return;
        }
        CardModel cardModel = mPreShowList.get(0);
        int index = mRecycleAdapter.indexOf(cardModel);
        int count = mRecycleAdapter.size() - index;
        mNotifyNumPop.setCount(count);
    }

    /**
     * Stores the message to jump to before the normal reset. setModel keeps it, and
     * formResponsData uses it after loading.
     */
    public void setModel( RecommendCard model,long msg_id) {
        mMsg_id=msg_id;
        setModel(model);
    }


    @Override
    public void setModel( RecommendCard model) {
        mIsReply=false;
        mInputTextModel = null;
        mFooterView.showCurrentState();
        if (mModel != null) {
            mModel.setSelectionListener(null);
            if (model != mModel) mChatListView.releaseGlideRecycleInterface();
        }

        model.setSelectionListener(this);
        super.setModel(model);
        mChatListView.scrollToPosition(0);
        mRecycleAdapter.clear();
        mBackTopBtn.setVisibility(View.GONE);
        mChatListView.mListBridge.recommendCard = model;
        mPreShowList.clear();
        mNotifyNumPop.setCount(0);
        exitChatRoom();
        if(mLastProvider != null) mLastProvider.release();
        if(mNextProvider != null) mNextProvider.release();
        mIndexProvider=null;
        mLastProvider=null;
        mNextProvider=null;
        if (model.message == null || model.message.cards.isEmpty()) return;
        requestRoomData(model.legoId);
    }

    @Override
    protected void onModelChanged( RecommendCard model) {

    }

    /**
     * Registration lets messageEventBack receive picked-image results while the page is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getInstance().unregister(this);
        super.onDetachedFromWindow();
        exitChatRoom();
        mChatListView.releaseGlideRecycleInterface();
    }


    @Override
    public void release() {
        super.release();
        mChatListView.releaseGlideRecycleInterface();
    }

    /**
     * Any down or move outside the back-to-top button hides it. The event still goes to super, so
     * the list scrolls as usual.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!LayoutUtil.isTouchInView(ev, mBackTopBtn)) {
                mBackTopBtn.setVisibility(View.GONE);
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Takes the full given size. The badge is measured with unspecified specs so it sizes to its
     * content, the button gets a fixed 32dp, and the refresh layout fills the page.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        mNotifyNumPop.measure(0, 0);
        LayoutUtil.measureView(mBackTopBtn, mBackTopBtnSize, mBackTopBtnSize);

        LayoutUtil.measureView(mRefreshLayout, width, height);
    }


    /**
     * The first size change, when oldh is 0, is skipped, and only room cards with a visible real
     * chat bar react. A shrink of more than 80dp, for example 1800 to 1000px (800 > 240px at
     * density 3), counts as the keyboard opening: the fake bar hides and the list scrolls just
     * past the comment being replied to. Any smaller or positive change restores the fake bar and
     * clears the hint. The input is cleared in both cases.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh == 0) return;
        if (mModel == null || !RecommendManager.getInstance().isRoom(mModel.legoId + "")) return;
        if (mChatBar != null && mChatBar.getRealChatBar().getVisibility() != View.GONE) {
            int diff = (oldh - h);
            if (diff > mMaxHeight) {
                mIsInputUp = true;
                mChatBar.setFakeBarVisible(false);
                if (mCommentModel != null) {
                    int pos = mRecycleAdapter.indexOf(mCommentModel);
                    mChatListView.scrollToPosition(pos + 1);
                }
            } else {
                // onImageSelectClicked sets RecommendManager enabled, so while that flag is on the
                // reply target survives the resize.
                if(!RecommendManager.getInstance().isEnabled())
                    mCommentModel = null;
                mIsInputUp = false;
                mChatBar.setHint("");
                mChatBar.setFakeBarVisible(true);
            }
            mChatBar.clearInput();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The refresh layout sits at the origin. The badge is placed at the bottom right with an
        // 8dp margin, and the back-to-top button is stacked 8dp above the badge.
        LayoutUtil.layoutView(mRefreshLayout, 0, 0);

        LayoutUtil.layoutView(mNotifyNumPop, getMeasuredWidth() - mNotifyNumPop.getMeasuredWidth() - mPadding,
                mRefreshLayout.getBottom() - mNotifyNumPop.getMeasuredHeight()- mBackTopPadding);


        LayoutUtil.layoutView(mBackTopBtn, getMeasuredWidth() - mBackTopBtn.getMeasuredWidth() - mPadding,
                mNotifyNumPop.getTop() - mBackTopBtn.getMeasuredHeight()- mBackTopPadding);
    }

    /**
     * A legoId of 0 sends no request. Responses with an error, a null body, unparsable JSON or a
     * lego id that no longer matches the current model only stop the refresh spinner. The room
     * cursor is the response's "id", read with optString, and all providers share it.
     */
    private void requestRoomData(final long legoId) {
        if (legoId == 0) {
            return;
        }

        HttpClient.get("https://chatbot.api.app.example/arena/room/lego/get?lego_id=" + legoId + "&comment_id=0&uid=" + UserManager.getInstance().getUserId(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                if (mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(false);
                if (e != null) return;
                if (body == null) return;
                if (legoId != mModel.legoId) return;
                JSONObject o = StringUtils.parseJsonObject(body);
                if (o == null) return;

                String cursor = o.optString("id");
                if(mLastProvider != null) mLastProvider.release();
                mLastProvider = new HistoryFeedBackward(cursor);
                mLastProvider.setListener(new DataListener.Listener() {
                    @Override
                    public void onLoaded(final ArrayList array) {
                        // Results for a model that is no longer shown are dropped. A forward
                        // provider that still had more pages takes the backward provider's
                        // hasMore, and running out of backward pages also clears the footer text.
                        if (legoId != mModel.legoId) return;
                        if(mNextProvider.isHasMore()){
                            mNextProvider.setHasMore(mLastProvider.isHasMore());
                        }

                        if(!mLastProvider.isHasMore()) mFooterView.clearText();
                        formResponsData(array, "last");
                    }

                    @Override
                    public void onMessage(Object param) {

                    }

                    @Override
                    public void onStateChanged(boolean loading, boolean outOfData) {

                    }
                });


                if(mNextProvider!=null) mNextProvider.release();
                mNextProvider = new HistoryFeedForward(cursor);
                mNextProvider.setListener(new DataListener.Listener<ChatMessage>() {
                    @Override
                    public void onLoaded(final ArrayList array) {
                        // Mirrors the backward handler. A backward provider that still had
                        // previous pages takes the forward provider's hasPrevious.
                        if (legoId != mModel.legoId) return;
                        if (mLastProvider==null) return;
                        if(mLastProvider.isHasPrevious()){
                            mLastProvider.setHasPrevious(mNextProvider.isHasPrevious());
                        }
                        formResponsData(array, "next");
                    }

                    @Override
                    public void onStateChanged(boolean loading, boolean outOfData) {

                    }

                    // A live message is handled on the posted task. Only its first card is shown.
                    // It is appended, and the list scrolls to the end when at the bottom;
                    // otherwise the card is queued in mPreShowList and the badge recounts.
                    @Override
                    public void onMessage(final ChatMessage msg) {
                        AppController.getInstance().postTask(new DelayedTask() {
                            @Override
                            public void runTask() {
                                CardModel model = new CardModel(msg.cards.get(0));
                                mRecycleAdapter.add(model);
                                updateBottomState();
                                mIsReply=true;
                                if (mIsBottom) {
                                    scrollToBottom();
                                } else {
                                    mPreShowList.add(model);
                                    updateNum();
                                }
                            }
                        });

                    }
                });

                // With a jump target and no index provider yet, the messages around the target are
                // loaded. The other providers then inherit its page flags and sequence bounds, so
                // later paging continues outward from that window. Without a target, the first
                // forward page loads.
                if(mMsg_id!=0&&mIndexProvider==null){
                    mIndexProvider = new NearMessageHistory(cursor,mMsg_id,new PairCallback<ArrayList, Pair<Long,Integer>>() {
                        @Override
                        public void onResult(ArrayList array, Pair<Long,Integer> result2) {
                            if (legoId != mModel.legoId || mIndexProvider == null) return;
                            mLastProvider.setHasPrevious(mIndexProvider.isHasPrevious());
                            mNextProvider.setHasMore(mIndexProvider.isHasMore());
                            mLastProvider.setMinSeq(mIndexProvider.getMinSeq());
                            mNextProvider.setMaxSeq(mIndexProvider.getMaxSeq());
                            formResponsData(array, "index");

                        }
                    });
                }else{
                    mNextProvider.loadPage();
                }

                // Runs after mNextProvider is assigned, because enterChatRoom reads its cursor.
                enterChatRoom();
            }
        });
    }



    /**
     * item is "last", "next" or "index". The provider null check is repeated inside the posted
     * task because setModel can clear providers in between. A null response shows the retry
     * footer. An empty one sets the footer text based on whether the list already has cards. An
     * empty "last" page stops here, while other empty pages still run the paging check.
     */
    private void formResponsData(final ArrayList response,final String item){
                if(mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(false);

                if((mNextProvider==null&&item.equals("next"))||(mLastProvider==null&&item.equals("last"))||(mIndexProvider==null&&item.equals("index"))) return;

                if (response == null) {
                    AppController.getInstance().postTask(new DelayedTask() {
                        @Override
                        public void runTask() {
                            mFooterView.showRetry();
                        }
                    });
                    return;
                }

                if(response.isEmpty()) {
                    if(mRecycleAdapter.size()==0){
                        mFooterView.setStateText("期待神评出现～");
                    }else{
                        mFooterView.setStateText("你怎么看？");
                    }
                    if(item.equals("last")){
                        //前面没有数据了
                        return;
                    }

                }

                AppController.getInstance().postTask(new DelayedTask() {
                    @Override
                    public void runTask() {

                        final ArrayList array = new ArrayList<>();
                        if((mNextProvider==null&&item.equals("next"))||(mLastProvider==null&&item.equals("last"))||(mIndexProvider==null&&item.equals("index"))) return;

                        // A message with one card becomes a plain card. A message with several
                        // cards becomes one "combination_comments" card that holds them all and
                        // uses the first card's state.
                        for (Object object : response) {
                            if (!(object instanceof ChatMessage)) continue;

                            ChatMessage message = (ChatMessage) object;
                            ArrayList<ChatCard> cards = message.cards;
                            if (cards == null || cards.isEmpty())
                                continue;

                            if (cards.size() == 1) {
                                CardModel cardModel = new CardModel(cards.get(0));
                                array.add(cardModel);
                            } else {
                                CardData data = new CardData();
                                data.type = "combination_comments";
                                data.extraData = cards;
                                data.state = cards.get(0).getState();
                                CardModel cardModel = new CardModel(data);
                                array.add(cardModel);
                            }
                        }

                        // A held text message is appended first and the page is then inserted at
                        // index 0, so the message ends up after the loaded page. A held image
                        // placeholder inserted at 0 is pushed down the same way.
                        if(item.equals("last")){

                            if (mInputTextModel != null) {
                                addInputTextModel();
                                mInputTextModel = null;
                            } else if (mInputImageModel != null) {
                                beforeAddToListUpload(mInputImageModel, true, 0);
                                mInputImageModel = null;
                            }
                            //插入头部
                            if (array.size() > 0)
                                mRecycleAdapter.addAll(0, array);

                        }else{
                            //已加载完第一页消息到底部了
                            if(mRecycleAdapter.size()==0&&item.equals("next")){
                                // An empty adapter receiving a "next" page is a rebuild from the
                                // start, so after layout the list returns to the top, hides the
                                // back-to-top button and resets mIsReply.
                                post(new DelayedTask() {
                                    @Override
                                    public void runTask() {
                                        mChatListView.smoothScrollToPosition(0);
                                        mBackTopBtn.setVisibility(View.GONE);
                                        mIsReply=false;
                                    }
                                });
                            }
                            // Forward and index pages are appended. The footer check right after
                            // can request another page if the footer is still visible.
                            mRecycleAdapter.addAll(array);
                            boolCanRequestNextPage();
                        }

                        // Jump to the requested message once it appears in any loaded page.
                        // mMsg_id is reset to 0 after the match, so later pages don't scroll there
                        // again.
                        if(mMsg_id!=0){
                            //跳转到某一句对话

                            for (int i = 0; i < mRecycleAdapter.size(); i ++) {
                                // The scroll waits 500ms and puts the matched card 48dp plus the
                                // status bar height below the top.
                                CardModel cardModel = (CardModel) mRecycleAdapter.get(i);
                                WaBasicCardStateModel cardStateModel = cardModel.getStateModel();
                                    if ( cardStateModel.getMsgId()==mMsg_id) {
                                        final int position=i;
                                        AppController.getInstance().postTaskDelayed(new DelayedTask() {
                                            @Override
                                            public void runTask() {
                                                LinearLayoutManager layoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();
                                                layoutManager.scrollToPositionWithOffset(position,  LayoutUtil.dp(48) +LayoutUtil.getStatusBarHeight());
                                            }
                                        }, 500);

                                        mMsg_id=0;
                                    }
                            }
                        }

                    }
                });

    }

    @Override
    public void messageEventBack(Object object) {
        if (object instanceof Pair<?, ?>) {
            Pair<Long, String> result = (Pair<Long, String>) object;
            if (result.first != mModel.legoId) return;
            ImageCompressBuilder.with(getContext())
                    .load(result.second)
                    .setOutputDir(StoragePaths.getDataPath())
                    .setCallback(new CompressCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file, int width, int height) {
                            sendImage(file.getAbsolutePath());
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    }).start();
        }
    }

    /**
     * Without a room, the user gets a toast and nothing is sent. The comment count rises before
     * the upload starts. A placeholder card in the begin state holds the local path. When
     * replying, it goes right after the target and the scroll lands one row later. Otherwise it is
     * appended, for example at index 10 of 10 cards with a scroll to 12. If forward pages remain,
     * it is held and the list rebuilds instead.
     */
    private void sendImage(String filePath) {
        if (mNextProvider == null) {
            StringUtils.showToast(getContext(), "还未获取到房间信息，请稍后~");
            return;
        }
        addComments();

        AppController.getInstance().markUploadStarted();
        //我上传的一张图片
        final WaLabChatModel uploadChatModelLabModel = new WaLabChatModel();
        uploadChatModelLabModel.mType = "request_upload_image";
        uploadChatModelLabModel.mCreateTime = System.currentTimeMillis();

        WaBasicCardStateModel stateModel = new WaBasicCardStateModel();

        stateModel.setBegin(true);
        uploadChatModelLabModel.mStateModel = stateModel;
        uploadChatModelLabModel.mState = stateModel.toString();
        uploadChatModelLabModel.mUploadImage = filePath;

        FireworksImageModel data = new FireworksImageModel(uploadChatModelLabModel.mData);
        data.setLocalPath(filePath);
        uploadChatModelLabModel.mData = data.toString();

        int start = mRecycleAdapter.size();
        int scrollPosition = start + 2;
        mIsReply=true;
        if (mCommentModel != null) {
            uploadChatModelLabModel.setExtraData(mCommentModel);
            start = mRecycleAdapter.indexOf(mCommentModel) + 1;
            mIsCommendRequest = false;
            scrollPosition = start + 1;

        } else {
            mNotifyNumPop.setCount(0);
            if(mNextProvider.isHasMore()){
                mInputImageModel = uploadChatModelLabModel;
                initLastPosition();
                return;
            }


        }
        beforeAddToListUpload(uploadChatModelLabModel, true, start);
        final int target = scrollPosition;
        post(new DelayedTask() {
            @Override
            public void runTask() {
                mChatListView.smoothScrollToPosition(target);
            }
        });

    }

    /**
     * mNextProvider must be set, since its cursor names the room.
     */
    private void enterChatRoom() {
        LabManager.getInstance().reportState(ChatEvent.create("enter_room", null));
        try {
            JSONObject obj = new JSONObject();
            int uid = UserManager.getInstance().getUserId();
            obj.put("uid", uid);
            obj.put("room", mNextProvider.getCursor());
            LabManager.getInstance().sendJson("enter", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before a room has been entered. Otherwise it clears LabManager's current model
     * and reports the exit.
     */
    private void exitChatRoom() {
        if (mNextProvider == null) {
            return;
        }
        LabManager.getInstance().setLabModel((WaLabModel) null);
        LabManager.getInstance().reportState(ChatEvent.create("exit_room", null));
        try {
            JSONObject obj = new JSONObject();
            int uid = UserManager.getInstance().getUserId();
            obj.put("uid", uid);
            obj.put("room", mNextProvider.getCursor());
            LabManager.getInstance().sendJson("exit", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendWithTip(Object model) {
        sendWithText((ChatMessage) model);
    }

    /**
     * The placeholder card appears immediately and the upload starts 200ms later with the same
     * card. The animation argument is unused.
     */
    public void beforeAddToListUpload(final WaLabChatModel model, boolean animation, int position) {

        final CardModel card = new CardModel(model);
        mRecycleAdapter.add(position, card);
        postDelayed(new DelayedTask() {
            @Override
            public void runTask() {
                compressImg(model.mUploadImage, position, card, model);

            }
        }, 200);
    }

    /**
     * Compression has already happened in messageEventBack, so this only starts the upload.
     */
    private void compressImg(final String path, final int position, final CardModel card, final WaLabChatModel model) {
        uploadImages(path, position, card, model);
    }

    /**
     * Progress goes 0 at the start, the truncated percent during the upload, 100 with the remote
     * URL on success, and -1 on failure. These updates happen only if the card has an upload data
     * model. An empty URL stops before anything is sent to the room.
     */
    public void uploadImages(final String path, final int position, final CardModel card, final WaLabChatModel model) {
        //服务器上传
        if (card.mDataModel != null) {
            ((UploadProgressData) card.mDataModel).setProgress(0);
        }
        QiniuUploader.getInstance().enqueueImageUpload(path, new QiniuUploader.UploadProgressCallback() {
            @Override
            public void onProgress(double percent, String responseInfo) {
                if (card.mDataModel != null) {
                    ((UploadProgressData) card.mDataModel).setProgress((int) percent);
                }
            }

            @Override
            public void onSuccess(String url) {
                if (card.mDataModel != null) {
                    FireworksImageModel data = new FireworksImageModel(card.getData());
                    data.setRemoteUrl(url);
                    ((ChatCard) card.getModel()).setData(data.toString());
                    ((UploadProgressData) card.mDataModel).setProgress(100);
                    ((UploadProgressData) card.mDataModel).setResult(url);
                }

                if (StringUtils.isEmpty(url)) {
                    return;
                }
                WaRecommendItem.this.emitImgAction(url, card.getTime(), model);
            }

            @Override
            public void onFailure() {
                if (card.mDataModel != null) {
                    ((UploadProgressData) card.mDataModel).setProgress(-1);
                }

            }
        });
    }

    /**
     * A reply builds its request from the replied card's extra data and sends nothing if that is
     * missing. Otherwise refer_msg_id is -1 and refer_position is the larger maxSeq of the two
     * providers; for example, forward 120 and backward 130 give 130. The model is tracked as
     * pending with id -1.
     */
    private void emitImgAction(String url, long createTime, final WaLabChatModel uploadModel) {
        if (mNextProvider == null) return;
        JSONObject chatRequest = new JSONObject();
        try {
            Object object = uploadModel.getExtraData();
            if (object instanceof CardModel) {
                String extraData = ((CardModel) object).getStateModel().getExtraData();
                if (extraData == null) {
                    return;
                }
                chatRequest = new JSONObject(extraData);
            } else {
                try {
                    double maxSeq = mNextProvider.maxSeq;
                    double maxSeq2 = mLastProvider.maxSeq;
                    if(maxSeq2>maxSeq){
                        maxSeq=maxSeq2;
                    }
                    chatRequest.put("refer_msg_id", -1);
                    chatRequest.put("refer_position", maxSeq);
                } catch (JSONException e) {
                }
            }
            int uid = UserManager.getInstance().getUserId();
            chatRequest.put("uid", uid);
            chatRequest.put("room", mNextProvider.getCursor());

            final JSONObject object2 = new JSONObject();
            object2.put("data", url);
            object2.put("from", "userbot_" + uid);

            chatRequest.put("content", object2);
            chatRequest.put("type", "pic");
            chatRequest.put("time", createTime);
            Logger2.log("yyy", chatRequest.toString());
            LabManager.getInstance().trackPending(uploadModel, -1l);
            LabManager.getInstance().sendJson("message", chatRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendIMStatus(ChatEvent sEvent) {
    }

    /**
     * Setting RecommendManager enabled keeps the reply target through onSizeChanged. The lego id
     * passed as flag is the same id messageEventBack matches results against.
     */
    @Override
    public boolean onImageSelectClicked() {
        RecommendManager.getInstance().setEnabled(true);

        Intent it = new Intent(getContext(), WaPictureSelectActivity.class);
        it.putExtra("type", WaPictureSelectActivity.REQUEST_MAIN_RESULT);
        it.putExtra("flag", mModel.legoId);
        ((Activity) getContext()).startActivityForResult(it, WaPictureSelectActivity.REQUEST_MAIN_RESULT);
        return true;
    }

    /**
     * Reports session entry or exit and stops or starts list video. On selection, the shared chat
     * bar is bound to this page's model and callbacks.
     */
    @Override
    public void onSelectedChanged(boolean selected) {
        if (mChatListView == null) {
            return;
        }

        sessionSelect(selected);
        if (!selected) {
            mChatListView.stopVideo();
        } else {
            mChatListView.startVideo();
            if (mChatBar != null) {
                mChatBar.setRecommendModel(mModel);
                mChatBar.setFakeAcitionInterface(this);
                mChatBar.setChatBarInterface(this);
            }
        }
    }

    /**
     * Sends the lego id, topic tip and user id under "enter_session" or "exit_session". JSON
     * errors are ignored.
     */
    private void sessionSelect(boolean select) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("lego_id", mModel.legoId);
            obj.put("topic", mModel.topicTip);
            obj.put("uid", UserManager.getInstance().getUserId());
            if (select) {
                LabManager.getInstance().sendJson("enter_session", obj);
            } else {
                LabManager.getInstance().sendJson("exit_session", obj);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Index 1 clears the reply target unless mIsCommendRequest asks to keep it once. Index 4
     * shares the current card.
     */
    @Override
    public void onSelectChanged(int index, boolean select) {
        if (index == 1) {
            if (mIsCommendRequest) {
                mIsCommendRequest = false;
                return;
            }
            mCommentModel = null;
        } else if (index == 4) {
            ShareHelper.getInstance().share(mModel, 0);
        }
    }

    public RecommendCard getModel() {
        return mModel;
    }


    /**
     * Requires a room cursor. A reply is inserted right after the target and sent with the
     * target's extra data and message id; if that data is missing, the card stays local and
     * nothing is sent. A new top-level message gets message id 0 and is held. It is appended now
     * if no forward pages remain; otherwise it is appended after initLastPosition's backward page
     * arrives.
     */
    @Override
    public void sendWithText(ChatMessage chatMessage) {
        if (mNextProvider == null || mNextProvider.getCursor() == null) {
            StringUtils.showToast(getContext(), "还未获取到房间信息，请稍后~");
            return;
        }

        if (mCommentModel != null) {
            int index = mRecycleAdapter.indexOf(mCommentModel);
            WaLabChatModel model = new WaLabChatModel();
            model.mType = "request";
            model.mData = chatMessage.content;
            mRecycleAdapter.add(index + 1, new CardModel(model));

            final String data = mCommentModel.getStateModel().getExtraData();
            if (data == null) {
                return;
            }
            try {
                emitMessage(model, new JSONObject(data), mCommentModel.mState.getMsgId());
                AppController.getInstance().markMessageSent();
            } catch (JSONException e) {

            }
        } else {
            mIsReply=true;
            WaLabChatModel model = new WaLabChatModel();
            model.mType = "request";
            model.mData = chatMessage.content;
            model.mCreateTime = System.currentTimeMillis();
            model.mRoom = mNextProvider.getCursor();
            WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
            stateModel.setMsgId(0);
            model.mStateModel = stateModel;
            model.mState = stateModel.toString();
            mInputTextModel = model;


            AppController.getInstance().markMessageSent();
            if(mNextProvider.isHasMore()){
                initLastPosition();
            }else{
                addInputTextModel();
            }

        }
    }

    /**
     * Needs both providers and a held text model. It appends the card, scrolls past the end after
     * layout, and refers to the larger of the two maxSeq values with refer_msg_id -1. It then
     * sends the message, raises the comment count and clears the held model.
     */
    private void addInputTextModel(){
        mRecycleAdapter.add(new CardModel(mInputTextModel));
        post(new Runnable() {
            @Override
            public void run() {
                mChatListView.smoothScrollToPosition(mRecycleAdapter.size() + 1);
            }
        });
        double maxSeq = mNextProvider.maxSeq;
        double maxSeq2 = mLastProvider.maxSeq;
        if(maxSeq2>maxSeq){
            maxSeq=maxSeq2;
        }
        JSONObject position = new JSONObject();
        try {
            position.put("refer_msg_id",-1);
            position.put("refer_position", maxSeq);
        } catch (JSONException e) {
        }

        emitMessage(mInputTextModel, position, -1);
        addComments();
        mInputTextModel = null;
    }

}
