/*
 * Stacks the room's card list, held in a SwipeRefreshLayout, with the topic bar, the input bar,
 * the share bar and an unread badge, and measures and places them by hand. Bot messages come in
 * through onMessageIndex and user input through sendWithText, sendWithTip or a picked image path
 * from the event bus; all of them become CardModel items that appendItems adds on a posted task. A
 * wait card is then placed after each bot batch. Fields such as tempItems, pendingRemoveItem,
 * lastRequestData and suppressScroll carry state between these paths and the touch and size
 * callbacks. setActionInterface must be called before any message, touch or keyboard change,
 * because those paths use it without a null check.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import unnamed.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatMessageParser;
import cn.fenbedex.talkmoment.chat.ChatScrollState;
import cn.fenbedex.talkmoment.chat.MessageIndexListener;
import cn.fenbedex.talkmoment.chat.bar.ChatBarLayout;
import cn.fenbedex.talkmoment.chat.bar.TopicBottomBar;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.RoomInfo;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.UploadProgressData;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.framework.share.ShareBar;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.BattleImageUploader;
import unnamed.CompressCallback;
import unnamed.CounterObservable;
import unnamed.ImageCompressBuilder;
import unnamed.LayoutUtil;
import unnamed.LogUtil;
import unnamed.MessageEventBus;
import unnamed.MessageEventListener;
import unnamed.QiniuUploader;
import unnamed.StringUtils;
import unnamed.TopicTipManager;
import unnamed.UserManager;

public class ChatListContainer extends FrameLayout implements ChatInputCallback, MessageIndexListener, MessageEventListener {

    /**
     * Raw Y of the last ACTION_DOWN, compared with later moves to detect an upward pull.
     */
    private int touchStartY;
    /**
     * Makes the bottom-pull action run at most once per gesture; reset on each ACTION_DOWN.
     */
    private boolean bottomPullHandled;
    /**
     * When set, showing the keyboard scrolls to this card, and hiding the keyboard removes it from
     * the adapter and clears the field.
     */
    private CardModel scrollAnchorItem;
    private RoomInfo chatRoom;
    /**
     * Set after the keyboard-hide auto-scroll and cleared on the next ACTION_DOWN; while set,
     * updateInputState only shows the topic bar and leaves the lock and at-bottom state alone.
     */
    private boolean suppressScroll;

    private ShareBar shareBar;
    private TopicBottomBar topicBottomBar;
    private UnreadBadgeView notifyNumPop;
    private ChatScrollState actionInterface;
    private ChatBarLayout bottomBar;
    private SwipeRefreshLayout refreshLayout;
    private WaChatListView chatListView;
    private LinearLayoutManager layoutManager;
    private WaRecycleAdapter adapter;
    /**
     * User cards added while auto mode is off. The next text or image send removes them from the
     * adapter, and showing the keyboard scrolls to the first of them.
     */
    private ArrayList<CardModel> tempItems;
    /**
     * The latest user request card that should animate; appendItems scrolls to the end of a later
     * batch that does not start with this card, then clears it.
     */
    private CardData lastRequestData;

    /**
     * Recomputed by updateInputState; onMessageIndex skips its auto-scroll while this is true.
     */
    private boolean isAtBottom;

    /**
     * A height loss larger than this (100dp) counts as the keyboard appearing.
     */
    private int keyboardThreshold;

    /**
     * Whether the list footer was the last visible view when the keyboard appeared; decides the
     * auto-scroll on keyboard hide.
     */
    private boolean wasLastVisible;
    /**
     * Last bot message whose index is not -2; its comment array feeds the tip bar. Sending an
     * animated request sets it to null.
     */
    private ChatMessage lastBarModel;

    /**
     * The wait card currently in the list; it is removed before a new one is added and on a bottom
     * pull.
     */
    private CardModel pendingRemoveItem;
    private CardSelectionState chatListBridge;

    private ChatItemCallback listener;

    /**
     * Tips now shown in the input bar. setTips reuses these instances when a new entry matches
     * one, so the same objects survive updates.
     */
    private List<WaTopicTipModel> tipModels;

    public CardSelectionState getChatListBridge() {
        return chatListBridge;
    }

    /**
     * Scroll-driven path into updateInputState; within this class every call passes true.
     */
    private void refreshInputState(RecyclerView view) {

        updateInputState(view, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pictures the user picks arrive on the event bus.
        MessageEventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Unregistered before the view detaches, mirroring the register in onAttachedToWindow.
        MessageEventBus.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Works out whether the list footer is on screen and whether the list is at its end, then
     * updates the topic bar and the scroll state. In selection mode nothing changes.
     */
    private void updateInputState(RecyclerView view, boolean byScroll) {
        if (chatListBridge.isSelecting) {
            return;
        }
        // The footer is the last adapter position, so the last visible view is a ChatCardFrame
        // only when the footer has scrolled into view.
        int lastPos = layoutManager.findLastVisibleItemPosition();
        View lastView = layoutManager.findViewByPosition(lastPos);
        boolean isScrollerVisible = false;
        isAtBottom = false;
        if (lastView instanceof ChatCardFrame) {
            // The footer counts as visible here when its top lies above the list's top on screen,
            // e.g. footer top 150 and list top 200 give -50.
            isScrollerVisible = LayoutUtil.getTopOnScreen(lastView) - LayoutUtil.getTopOnScreen(view) < 0;
            // At bottom means the footer's bottom is not below the list's bottom and the list
            // cannot scroll further down.
            if (lastView.getBottom() - view.getBottom() <= 0 && !view.canScrollVertically(1)) {
                isAtBottom = true;
            }
        }
        // Since callers pass true, this branch runs only while suppressScroll is set, right after
        // the keyboard-hide scroll.
        if (!byScroll || suppressScroll) {
            if (isScrollerVisible) {
                topicBottomBar.setVisibility(VISIBLE);
            }
        } else {
            if (actionInterface != null) {
                actionInterface.setAtBottom(isAtBottom);
            }
            // The topic bar is locked whenever the list sits at its end or the footer is visible,
            // and unlocked otherwise.
            if (isAtBottom || isScrollerVisible) {
                topicBottomBar.setLocked(true);
            } else {
                topicBottomBar.setLocked(false);

            }
        }
    }

    public UnreadBadgeView getNotifyNumPop() {
        return notifyNumPop;
    }

    public WaRecycleAdapter getRecycleAdapter() {

        return adapter;
    }

    /**
     * Takes the current wait card out of the adapter.
     */
    private void removePendingItem() {
        adapter.remove(pendingRemoveItem);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent, whatever the spec mode.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        // A zero spec is UNSPECIFIED, so the badge takes its own content size.
        notifyNumPop.measure(0, 0);
        topicBottomBar.measure(widthMeasureSpec, 0);
        LayoutUtil.measureExactly(shareBar, w, ViewLayoutUtils.dpToPx(getContext(), 50));
        LayoutUtil.measureExactly(bottomBar, w, 0);
        // The refresh layout gets the height left over by the bottom bar, e.g. 1800px total minus
        // a 150px bar gives 1650px.
        LayoutUtil.measureExactly(refreshLayout, w, h - bottomBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The share, bottom and topic bars are all aligned to this view's bottom edge and overlap
        // there.
        LayoutUtil.layoutView(shareBar, 0, getMeasuredHeight() - shareBar.getMeasuredHeight());
        LayoutUtil.layoutView(bottomBar, 0, getMeasuredHeight() - bottomBar.getMeasuredHeight());
        LayoutUtil.layoutView(topicBottomBar, 0, getMeasuredHeight() - topicBottomBar.getMeasuredHeight());
        // Places the refresh layout right above the bottom bar; with the heights from onMeasure
        // its top works out to 0.
        LayoutUtil.layoutView(refreshLayout, 0, getMeasuredHeight() - bottomBar.getMeasuredHeight() - refreshLayout.getMeasuredHeight());
        // Uses refreshLayout.getBottom(), so it must come after the refresh layout is laid out;
        // the badge sits on the list's bottom edge, 32dp in from the right.
        LayoutUtil.layoutView(notifyNumPop, getMeasuredWidth() - notifyNumPop.getMeasuredWidth() - LayoutUtil.dp2px(32), refreshLayout.getBottom() - notifyNumPop.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // No keyboard handling while the room controller reports loads in progress.
        if (ChatRoomController.getInstance().getLoadingCount() > 0) {
            return;
        }
        // A height loss above the threshold means the soft keyboard was shown
        if (oldh - h > keyboardThreshold) {
            // Cards are told the keyboard opened, the topic bar hides and the input bar shows its
            // input.
            ChatRoomController.getInstance().getChatView().notifyCard(ChatEvent.create("keyboard_show", null));
            topicBottomBar.setVisibility(GONE);
            actionInterface.setInputShown(true);
            bottomBar.setInputVisible(true);
            if (scrollAnchorItem != null) {
                chatListView.scrollToPosition(adapter.indexOf(scrollAnchorItem));
            } else if (actionInterface.isAutoEnabled() || tempItems.isEmpty()) {
                chatListView.scrollToPosition(adapter.size());
            } else {
                chatListView.scrollToPosition(adapter.indexOf(tempItems.get(0)));
                return;
            }
            // Records whether the footer is the last visible view after the scroll, for use when
            // the keyboard hides.
            int lastPos = layoutManager.findLastVisibleItemPosition();
            wasLastVisible = layoutManager.findViewByPosition(lastPos) instanceof ChatCardFrame;
        } else {
            // Any other size change, including growth, is treated as the keyboard closing.
            bottomBar.setVisibility(GONE);
            topicBottomBar.setVisibility(VISIBLE);
            if (scrollAnchorItem != null) {
                adapter.remove(scrollAnchorItem);
                scrollAnchorItem = null;
            }
            // In auto mode, when the footer was visible before the keyboard opened, the list jumps
            // past the footer and is marked at bottom.
            if (actionInterface.isAutoEnabled() && wasLastVisible) {
                // Until the next touch, updateInputState only shows the topic bar and does not
                // change the lock or the at-bottom state.
                suppressScroll = true;
                chatListView.scrollToPosition(adapter.size() + 1);
                actionInterface.setAtBottom(true);
            }
            topicBottomBar.setVisibility(VISIBLE);
            actionInterface.setInputShown(false);
            bottomBar.setInputVisible(false);
            ChatRoomController.getInstance().getChatView().notifyCard(ChatEvent.create("keyboard_hide", null));
        }
    }

    /**
     * Handles one bot message: remembers it for tips, prepares its first text card, then either
     * hands it to the listener or adds its cards to the list.
     */
    @Override
    public void onMessageIndex(final ChatMessage message, final int index) {
        if (message.index != -2) {
            lastBarModel = message;
        }
        List<ChatCard> list = message.cards;
        System.currentTimeMillis();
        // Only a first card of type "text" gets the message's tips and recipient attached.
        if (!list.isEmpty() && "text".equals(list.get(0).getType())) {
            if (message.legoArray != null) {
                attachTipsToMessage((CardData) list.get(0), message.legoArray);
            }
            ChatMessageParser.attachRecipient((CardData) list.get(0), message.pattern);
        }
        // In talk-forever mode the message goes to the item listener on a posted task and the list
        // is not touched.
        if (AppEnvironment.getInstance().isTalkForever()) {

            post(new DelayedTask() {
                @Override
                public void execute() {
                    listener.onItemAction(message, index);
                }
            });
            return;
        }
        // fromUser is false, so these cards are neither timestamped nor kept in tempItems.
        addMessages((List) list, false);
        showWaitCard();
        if (actionInterface.isAutoEnabled() && !isAtBottom) {
            chatListView.scrollToPosition(adapter.size() + 1);
        }
        if (UserManager.getInstance().isNewUser() && message.topicTip != null) {
            UserManager.getInstance().getUserId();
        }
        // Unread count is the number of items below the last visible one, e.g. 40 items with
        // position 30 visible gives 10.
        int pos = layoutManager.findLastVisibleItemPosition();
        int number = adapter.size() - pos;
        CounterObservable.getInstance().setMaximum(number);
        // Tips are shown only outside auto mode, within 50 items of the end, and when the last
        // message's notifyAndClear returns true.
        if (!actionInterface.isAutoEnabled() && adapter.size() - pos < 50
                && lastBarModel != null && lastBarModel.notifyAndClear()) {
            setTips(lastBarModel.commentArray);
        }
    }

    /**
     * The wait card follows the newest reply, as the bots go on talking; a tap on it pauses them
     * or lets them go on. It is added after the reply, whose add is posted too.
     */
    private void showWaitCard() {
        removePendingItem();
        // A fresh wait card with an empty JSON object as its state.
        final CardData wait = new CardData();
        wait.type = WaChatBasicCard.TYPE_WAIT;
        wait.state = "{}";
        post(new DelayedTask() {
            @Override
            public void execute() {
                // The field points at the new card only once this posted task runs; until then it
                // still holds the earlier card.
                pendingRemoveItem = new CardModel(wait);
                adapter.add(pendingRemoveItem);
            }
        });
    }

    /**
     * Replaces the tip list from a JSON array. A null or empty array clears the stored tips and
     * the tip bar.
     */
    public void setTips(JSONArray comments) {
        if (comments == null || comments.length() == 0) {
            tipModels.clear();
            bottomBar.getTipBarInterface().clear();
            return;
        }
        List<WaTopicTipModel> tips = new ArrayList<>();
        for (int i = 0; i < comments.length(); i++) {
            // Null entries are skipped; an entry that fails to parse is logged and skipped without
            // stopping the loop.
            if (!comments.isNull(i)) {
                try {
                    JSONObject object = comments.getJSONObject(i);
                    WaTopicTipModel o = new WaTopicTipModel(object);
                    WaTopicTipModel existing = findExistingTip(o);
                    // Empty tips are dropped, and entries that map to the same stored tip are
                    // added only once.
                    if (!o.isEmpty() && !tips.contains(existing)) {
                        tips.add(existing);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        tipModels.clear();
        tipModels.addAll(tips);
        bottomBar.getTipBarInterface().setItems(tips);
    }

    /**
     * Returns the first stored tip that isSameTip reports as equal to the argument, else the
     * argument itself.
     */
    private WaTopicTipModel findExistingTip(WaTopicTipModel model) {
        for (WaTopicTipModel tip : tipModels) {
            if (tip.isSameTip(model)) {
                return tip;
            }
        }
        return model;
    }

    /**
     * Adds the tips array under "tips" in the card's data. JSON-object data gets the key set or
     * replaced; other data is wrapped, e.g. "hi" becomes {"text":"hi","tips":[...]}. An empty
     * array or a JSON error leaves the data unchanged.
     */
    private void attachTipsToMessage(CardData data, JSONArray arr) {
        if (arr.length() == 0) {
            return;
        }
        String raw = data.data;
        try {
            if (ObjectUtils.isJsonObject(raw)) {
                JSONObject o = new JSONObject(raw);
                o.put("tips", arr);
                data.data = o.toString();
            } else {
                JSONObject o = new JSONObject();
                o.put("text", data.data);
                o.put("tips", arr);
                data.data = o.toString();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Must be set before messages, touches or size changes arrive, since those paths call it
     * directly.
     */
    public void setActionInterface(ChatScrollState actionInterface) {
        this.actionInterface = actionInterface;
    }

    /**
     * The list of the room's cards over the bars: the topic bar, the input bar with its tips, and
     * the share bar of selected cards.
     */
    public ChatListContainer(Context context) {
        super(context);
        // Same 100dp as the footer height below.
        keyboardThreshold = LayoutUtil.dp(100);
        tempItems = new ArrayList<>();
        tipModels = new ArrayList<>();

        // Selection state shared with the list view; updateInputState and handleBottomPull do
        // nothing while it reports selecting.
        chatListBridge = new CardSelectionState();
        chatListView = new WaChatListView(context, chatListBridge);
        layoutManager = (LinearLayoutManager) chatListView.getLayoutManager();
        adapter = chatListView.getAdapter();
        // Under the last card, room for the topic bar; the list is at its bottom when it shows.
        chatListView.setFooterView(new ChatCardFrame(context, LayoutUtil.dp(100)));
        // Every scroll re-evaluates the topic bar and at-bottom state.
        chatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                refreshInputState(recyclerView);
            }
        });
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.addView(chatListView);
        // FrameLayout draws children in the order they are added, so the bars and the badge draw
        // over the list.
        addView(refreshLayout);

        topicBottomBar = new TopicBottomBar(context);
        addView(topicBottomBar);
        bottomBar = new ChatBarLayout(context);
        addView(bottomBar);
        shareBar = new ShareBar(context);
        // The share bar starts hidden.
        shareBar.setVisibility(GONE);
        addView(shareBar);
        notifyNumPop = new UnreadBadgeView(context);
        addView(notifyNumPop);
    }

    public void setEnableListViewQueryHistory(boolean enable) {
    }

    /**
     * A different callback takes over the bottom bar and hides the bottom and share bars; null or
     * this makes the bottom bar visible and routes both bars' input back to this class.
     */
    public void setChatBarInterface(ChatInputCallback barInterface) {
        if (barInterface != null && barInterface != this) {
            bottomBar.setVisibility(GONE);
            shareBar.setVisibility(GONE);

            if (barInterface instanceof TopicTipManager) {
                ((TopicTipManager) barInterface).setTipView(bottomBar);
            }
            bottomBar.setChatBarInterface(barInterface);
        } else {
            bottomBar.setVisibility(VISIBLE);
            bottomBar.setChatBarInterface(this);
            topicBottomBar.setChatBarInterface(this);
        }
    }

    /**
     * Builds models from the data, then adds them through a posted task; an empty build is a
     * no-op.
     */
    public void addMessages(List<CardData> dataList, boolean fromUser) {
        final List<CardModel> renderModels = buildItems(dataList, fromUser);
        if (renderModels.size() == 0) {
            return;
        }
        appendItems(renderModels);
    }

    /**
     * Like addMessages, but adds the models at once, so the upload can find its card. The upload
     * starts 200ms later on the first model; position is used only in log lines.
     */
    public void addMessagesWithScroll(List<CardData> dataList, boolean fromUser, final String image_path, final int position) {
        final List<CardModel> renderModels = buildItems(dataList, fromUser);
        if (renderModels.size() == 0) {
            return;
        }
        adapter.addAll(renderModels);
        if (!actionInterface.isAutoEnabled()) {
            // Outside auto mode, it scrolls only when a pending request exists and this batch does
            // not start with it, moving to one past the batch's last item.
            if (lastRequestData != null
                    && renderModels.get(0).getModel() != lastRequestData) {
                int index = adapter.indexOf(renderModels.get(renderModels.size() - 1));
                chatListView.smoothScrollToPosition(index + 1);
                lastRequestData = null;
            }
        } else {
            post(new DelayedTask() {
                @Override
                public void execute() {
                    chatListView.smoothScrollToPosition(adapter.size() + 1);
                }
            });
        }
        postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                startImageUpload(image_path, position, renderModels.get(0));
            }
        }, 200);

    }

    /**
     * Adds the models on a posted task, then scrolls. In auto mode the scroll is posted again so
     * it runs after the adapter update.
     */
    private void appendItems(final List<CardModel> renderModels) {
        if (renderModels == null || renderModels.isEmpty()) {
            return;
        }

        post(new DelayedTask() {
            @Override
            public void execute() {
                adapter.addAll(renderModels);
                if (!actionInterface.isAutoEnabled()) {
                    // The request's own batch leaves lastRequestData in place; the next batch (the
                    // reply) scrolls to its end and clears it.
                    if (lastRequestData != null
                            && renderModels.get(0).getModel() != lastRequestData) {
                        int index = adapter.indexOf(renderModels.get(renderModels.size() - 1));
                        chatListView.smoothScrollToPosition(index + 1);
                        lastRequestData = null;
                    }
                } else {
                    post(new DelayedTask() {
                        @Override
                        public void execute() {

                            chatListView.smoothScrollToPosition(adapter.size() + 1);
                        }
                    });
                }

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are watched here before children see them; every event is still passed on to
        // super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStartY = (int) ev.getRawY();
                bottomPullHandled = false;
                suppressScroll = false;
                if (LayoutUtil.isTouchInside(ev, chatListView)) {
                    // A touch that starts inside the list collapses an expanded input bar.
                    bottomBar.collapseIfExpanded();
                }
            }
            // ACTION_DOWN has no break, so it runs on into this check and also sets touching to
            // true.
            case MotionEvent.ACTION_MOVE: {
                int curY = (int) ev.getRawY();
                // An upward drag past the touch slop while the list cannot scroll down, e.g. start
                // 1000 and current 970 with a 24px slop, triggers the pull once per gesture.
                if (!bottomPullHandled
                        && touchStartY - curY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && !chatListView.canScrollVertically(1)) {
                    bottomPullHandled = true;
                    LogUtil.log("kwm: pull up at bottom");
                    removePendingItem();
                    handleBottomPull();
                }
                actionInterface.setTouching(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                actionInterface.setTouching(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void sendWithTip(Object text) {
        // The object must be a WaTopicTipModel; the cast throws otherwise.
        sendTip((WaTopicTipModel) text);
    }

    /**
     * On a pull past the list end, the topic bar is shown, the room controller refreshes and the
     * bottom action is disabled. It is skipped in selection mode or while the tip panel is open.
     */
    private void handleBottomPull() {
        if (chatListBridge.isSelecting) {
            return;
        }
        if (topicBottomBar.isTipOpen()) {
            return;
        }
        topicBottomBar.showTopicBar();
        ChatRoomController.getInstance().refresh();
        topicBottomBar.setBottomEnabled(false);
    }

    /**
     * Turns each data into a model with a new subtitle, followed by one model per string in its
     * "comments" array, e.g. one data with two comments yields three models.
     */
    public List<CardModel> buildItems(List<CardData> dataList, boolean fromUser) {
        List<CardModel> renderItems = new ArrayList<>();

        for (CardData data : dataList) {
            data.subtitle = CardModel.createSubtitle();
            CardModel item = new CardModel(data);
            // User cards get the current time in auto mode; outside auto mode they are kept in
            // tempItems so the next send removes them.
            if (fromUser) {
                if (actionInterface.isAutoEnabled()) {
                    data.createTime = System.currentTimeMillis();
                } else {
                    tempItems.add(item);
                }
            }
            renderItems.add(item);
            List<CardModel> commentItems = buildCommentItems(data);
            if (!commentItems.isEmpty()) {
                renderItems.addAll(commentItems);
            }
        }
        return renderItems;
    }

    /**
     * Parses the data's "comments" array into expanded "request" cards. Non-JSON data or a missing
     * key gives an empty list; a bad entry stops the loop but keeps the cards built before it.
     */
    private List<CardModel> buildCommentItems(CardData data) {
        List<CardModel> commentItems = new ArrayList<>();
        String raw = data.data;
        if (StringUtils.isJsonObject(raw)) {
            try {
                JSONObject obj = new JSONObject(raw);
                JSONArray arr = obj.getJSONArray("comments");
                for (int i = 0; i < arr.length(); i++) {
                    String x = arr.getString(i);
                    CardData y = new CardData();
                    y.data = x;
                    y.type = "request";
                    CardModel commentItem = new CardModel(y);
                    commentItem.mExpanded = true;
                    commentItems.add(commentItem);
                }
            } catch (JSONException e) {
            }
        }
        return commentItems;
    }

    /**
     * Sends the tip's text as the request content, with the tip attached.
     */
    public void sendTip(WaTopicTipModel tipModel) {
        ChatMessage req = new ChatMessage();
        req.content = tipModel.getText();
        sendMessage(req, tipModel);
    }

    @Override
    public void sendWithText(ChatMessage req) {
        sendMessage(req, null);
    }

    /**
     * Builds a single "request" card for the user's text or tip and adds it to the list. Pending
     * temp cards and the tip bar are cleared first.
     */
    private void sendMessage(ChatMessage req, WaTopicTipModel tipModel) {
        topicBottomBar.showTopicBar();
        clearTempItems();

        req.sessionId = "user";
        bottomBar.getTipBarInterface().clear();
        final CardData f = new CardData();
        f.data = req.text + req.content;
        f.type = "request";

        if (tipModel != null) {
            req.expanded = true;
            // With a tip, the session id comes from the tip's origin, and specific fixed contents
            // rewrite the card text, the card type or the request content.
            req.sessionId = tipModel.getFrom();
            if ("user_subroot_topic".equals(req.sessionId)) {
                f.type = "notification";
                f.data = "机器人们话锋一转，聊起了" + req.content;
                if ("随机".equals(req.content)) {
                    req.content = "根话题";
                    f.data = "机器人们话锋一转， 随便聊了起来";
                }
            }
            if ("别的".equals(req.content)) {
                req.content = "聊点别的";
            }
            if ("汪".equals(f.data)) {
                f.data = req.content + "-_-";
            }
            if ("啵".equals(req.content)) {
                f.data = "\ue418";
                req.content = "啵";
            }
        }

        f.createTime = System.currentTimeMillis();
        WaBasicCardStateModel cardStateModel = new WaBasicCardStateModel();
        cardStateModel.setBegin(true);
        f.stateModel = cardStateModel;
        f.state = cardStateModel.toString();
        final List<CardData> dataList = new ArrayList<>();
        dataList.add(f);
        // Text starting with "@" does not become lastRequestData, so it keeps lastBarModel and
        // does not drive the reply scroll.
        boolean noRequestAnimation = f.data.startsWith("@");
        if (!noRequestAnimation) {
            lastRequestData = f;
            lastBarModel = null;
        }
        addMessages(dataList, true);
        // Unless hidden, the request is passed to the scroll state, the list is marked at bottom,
        // and the input state is checked again after 500ms, once the posted add and scroll have
        // run.
        if (!req.hidden) {
            actionInterface.notifyTip(req);
            actionInterface.setAtBottom(true);

            postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    refreshInputState(chatListView);
                }
            }, 500);

        }

        // Jumps to the end at once, before the posted add has run.
        chatListView.scrollToPosition(adapter.size() + 1);
        if (actionInterface.isAutoEnabled()) {
            topicBottomBar.setBottomEnabled(false);
        }
    }

    /**
     * Removes the user cards kept while auto mode was off.
     */
    private void clearTempItems() {
        adapter.removeAll(tempItems);
        tempItems.clear();
    }

    /**
     * Passes the story flag to both the list and the bottom bar.
     */
    public void setIsInStory(boolean inStory) {
        chatListView.getListBridge().isInStory = inStory;
        bottomBar.setIsInStory(inStory);
    }

    public ChatBarLayout getBottomBar() {
        return bottomBar;
    }

    public ShareBar getShareBar() {
        return shareBar;
    }

    public TopicBottomBar getTopicBottomBar() {
        return topicBottomBar;
    }

    /**
     * Returns the result of tryCollapse, so calling it also attempts the collapse.
     */
    public boolean isBottomBarExpanded() {
        return bottomBar.tryCollapse();
    }

    /**
     * The auto flag is stored in the shared selection state.
     */
    public void setIsAuto(boolean isAuto) {
        chatListBridge.setState(3, isAuto);
    }

    public WaChatListView getChatListView() {
        return chatListView;
    }


    @Override
    public boolean onImageSelectClicked() {

        return false;
    }

    @Override
    public void messageEventBack(Object message) {
        // A String event is taken as the path of a picked image; it is compressed into the data
        // directory, and only a successful compression sends it.
        if (message instanceof String) {
            //压缩图片
            ImageCompressBuilder.with(getContext())
                    .load((String) message)
                    .setTargetDir(StoragePaths.getDataPath())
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

                    }).launch();
        }
    }

    /**
     * Adds a "request_upload_image" card holding the local path and starts its upload. The
     * position passed is the adapter size plus one, read before the card is added, and is used
     * only in logs.
     */
    private void sendImage(final String image_path) {

        AppController.getInstance().prepareImageSend();

        clearTempItems();

        bottomBar.getTipBarInterface().clear();

        final CardData f = new CardData();
        f.type = "request_upload_image";
        f.createTime = System.currentTimeMillis();
        WaBasicCardStateModel cardStateModel = new WaBasicCardStateModel();
        cardStateModel.setBegin(true);
        f.stateModel = cardStateModel;
        f.state = cardStateModel.toString();
        FireworksImageModel model = new FireworksImageModel(f.data);
        model.setLocalPath(image_path);
        f.data = model.toString();

        final List<CardData> dataList = new ArrayList<>();
        dataList.add(f);
        // addMessagesWithScroll adds the card at once and schedules the upload 200ms later.
        addMessagesWithScroll(dataList, true, image_path, adapter.size() + 1);
        chatListView.scrollToPosition(adapter.size() + 1);
        if (actionInterface.isAutoEnabled()) {
            topicBottomBar.setBottomEnabled(false);
        }
    }

    private void startImageUpload(String image_path, int position, CardModel waBasicCardData) {
        uploadImage(image_path, position, waBasicCardData);
    }

    /**
     * Uploads the picture and reports progress on the card's data model: 0 at start, the truncated
     * percentage while running, 100 on success and -1 on failure.
     */
    public void uploadImage(final String image_path, final int position, final CardModel waBasicCardData) {

        if (waBasicCardData.mDataModel != null) {
            ((UploadProgressData) waBasicCardData.mDataModel).setProgress(0);
        }

        QiniuUploader.getInstance().uploadImage(image_path, new QiniuUploader.UploadProgressCallback() {
            @Override
            public void onProgress(double progress, String imagePath) {
                LogUtil.logTag("yyy", position + "     " + image_path + "   --->waBasicCardData.progress :" + progress);
                if (waBasicCardData.mDataModel != null) {
                    LogUtil.logTag("yyy", position + "     " + image_path + "waBasicCardData.mBindObject != null   --->waBasicCardData.progress :" + progress);
                    ((UploadProgressData) waBasicCardData.mDataModel).setProgress((int) progress);
                }
            }

            @Override
            public void onSuccess(String imageUrl) {

                if (waBasicCardData.mDataModel != null) {
                    // On success, the card's JSON gets the remote URL, and the model gets progress
                    // 100 and the URL.
                    FireworksImageModel model = new FireworksImageModel(waBasicCardData.getData());
                    model.setRemoteUrl(imageUrl);
                    ((CardData) waBasicCardData.getModel()).data = model.toString();
                    ((UploadProgressData) waBasicCardData.mDataModel).setProgress(100);
                    ((UploadProgressData) waBasicCardData.mDataModel).setUrl(imageUrl);
                }

                // A null or empty URL stops here, before the second upload.
                if (imageUrl == null || "".equals(imageUrl)) {
                    return;
                }

                // The URL goes through a second upload; only a String result is sent as an image
                // message, and a List or anything else is ignored.
                new BattleImageUploader().uploadImage(imageUrl, new ResultCallback() {
                    @Override
                    public void onResult(Object extra) {
                        if (!(extra instanceof List)) {
                            if (extra instanceof String) {
                                sendImageMessage((String) extra);
                            }
                        }
                    }
                });


            }

            @Override
            public void onFailure() {
                LogUtil.logTag("yyy", position + "     " + image_path + "   --->uploadFail() :");
                if (waBasicCardData.mDataModel != null) {
                    LogUtil.logTag("yyy", position + "     " + image_path + "  waBasicCardData.mBindObject != null --->waBasicCardData.uploadFail :");
                    ((UploadProgressData) waBasicCardData.mDataModel).setProgress(-1);
                }
            }
        });
    }

    /**
     * Adds an "image" card whose JSON has the given string as "src", as a user card with the
     * current time.
     */
    private void sendImageMessage(String c) {
        CardData f = new CardData();
        f.data = "{\"src\": \"" + c + "\", \"from\" : \"new_zaolangji\" }";
        f.type = "image";
        f.createTime = System.currentTimeMillis();
        WaBasicCardStateModel cardStateModel = new WaBasicCardStateModel();
        cardStateModel.setBegin(true);
        cardStateModel.setFrom("new_zaolangji");
        f.stateModel = cardStateModel;
        f.state = cardStateModel.toString();
        final List<CardData> dataList = new ArrayList<>();
        dataList.add(f);
        addMessages(dataList, true);
        if (actionInterface.isAutoEnabled()) {
            topicBottomBar.setBottomEnabled(false);
        }
    }

    /**
     * Shows the room state in the bottom bar, makes the bar visible and hides the topic bar.
     */
    public void showRoomState(ChatBot roomState) {

        bottomBar.showMessage(roomState);
        bottomBar.setVisibility(View.VISIBLE);
        topicBottomBar.setVisibility(View.GONE);
    }
}
