/*
 * Hosts a paged list of group cards inside a FrameLayout, with a loading/empty state layer,
 * optional pull-to-refresh, a footer that drives loading more, and a reply bar that appears above
 * the keyboard. Data flows from the loader returned by createLoader: loadData installs a callback,
 * setListViewData trims and posts the page into the adapter, and checkLoadMore asks for the next
 * page when the footer scrolls into view. Card actions arrive as integer codes through the list
 * bridge's dispatchAction and either update a card in place or remove it from the adapter. The
 * constructor calls the subclass hooks, so they run before any subclass field initializers, and
 * setGroupModel must be called before actions that read the group.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.GroupListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamBasicCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.DataListener;
import unnamed.DialogBuilder;
import unnamed.EmptyConfig;
import unnamed.EventTracker;
import unnamed.FeatureSwitch;
import unnamed.HttpClient;
import unnamed.KeyboardHeightHelper;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.Logger2;
import unnamed.StringUtils;
import unnamed.UserManager;

/**
 * Subclasses supply the loader, the pull-to-refresh choice, the empty-state look and the reaction
 * to an updated card; everything else, including all card action handling, lives here.
 */
public abstract class BaseCardListView extends FrameLayout {

    /**
     * Receives the bridge at construction, so initListBridge must run before this view is built;
     * its adapter is re-read in several callbacks because they run later.
     */
    public cn.fenbedex.talkmoment.group.WaGroupStreamListView listView;
    /**
     * Called with null just before a card is removed by action 18, so a parent can adjust a
     * visible count.
     */
    public cn.fenbedex.corelib.core.ResultCallback2 numberChangedListener;
    /**
     * When false, pinning a card is refused with a toast, while unpinning an already pinned card
     * is still allowed.
     */
    public boolean allowOpen = true;
    /**
     * Replaced by reset, so callbacks must read this field rather than keep their own copy.
     */
    protected cn.fenbedex.talkmoment.home.user.RecommendListAdapter loader;
    protected cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter adapter;
    protected cn.fenbedex.talkmoment.group.GroupListBridge listBridge;
    /**
     * When false, no footer is attached and the loader is marked as having no more pages after the
     * first load.
     */
    protected boolean showFooter = true;
    /**
     * Forwards the page-loaded time to the data change listener only while one is set.
     */
    protected RecommendListAdapter.OnPageLoadedListener callbackListener = new RecommendListAdapter.OnPageLoadedListener() {
        @Override
        public void onPageLoaded(long ms) {
            if (dataChangeListener != null) {
                dataChangeListener.onPageLoaded(ms);
            }
        }
    };
    protected cn.fenbedex.talkmoment.card_feature.flow.FlowStateView footerView;
    protected LoadingView stateLayout;
    /**
     * Created only when allowsInput returns true; null otherwise, so every use is guarded or lies
     * on the input path.
     */
    private cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputBar replyInput;
    private DataChangeListener dataChangeListener;
    private ItemClickListener itemClickListener;
    private KeyboardHeightHelper keyboardObserver;
    private cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel groupModel;
    /**
     * The card, author and message that the last action 15 targeted; the reply bar's send
     * listener, refreshCard and the keyboard scroll all read it.
     */
    private cn.fenbedex.talkmoment.group.combination.CombinationActionParams selectedCombination;
    /**
     * Set by action 15 and cleared when the keyboard hides; the reply bar becomes visible only
     * while the keyboard is up and this is set.
     */
    private boolean inputPending;
    /**
     * Non-null only when usePullRefresh returned true during construction.
     */
    private cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView pullView;
    /**
     * Kept so reset can build a fresh loader from the same arguments.
     */
    private Object[] viewArgs;
    /**
     * Cleared on detach; when null, score JSON from action 20 goes to FansGroupManager.handleScore
     * instead.
     */
    private cn.fenbedex.corelib.core.ResultCallback2 scoreChangeListener;
    private cn.fenbedex.corelib.core.ResultCallback2 topChangeListener;

    /**
     * The loader is built before initViews because initViews may call loadData at once when
     * pull-to-refresh is off.
     */
    public BaseCardListView(Context context, Object... args) {
        super(context);
        viewArgs = args;
        loader = createLoader(args);
        initViews(context);
    }

    /**
     * Builds the bridge, list, footer and state layer in that order, then starts loading or waits
     * for a pull, and finally adds the reply bar on top.
     */
    private void initViews(Context context) {
        setClipChildren(false);
        keyboardObserver = new KeyboardHeightHelper(context);
        setEnabled(false);
        initListBridge();
        listView = new WaGroupStreamListView(context, listBridge);
        footerView = new cn.fenbedex.talkmoment.card_feature.flow.FlowStateView(context);
        // A tap on the footer asks for the next page unless a load is already in flight.
        footerView.setActionInterface(new cn.fenbedex.talkmoment.card_feature.flow.FlowActions.ActionListener() {
            @Override
            public void onLoadMore() {
                if (isLoadingMore()) {
                    return;
                }

                if (loader != null) {
                    loader.loadNext();
                }
            }
        });

        // Waiting for the idle state means paging and autoplay are checked once per fling, not on
        // every scrolled pixel.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i1) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkLoadMore();
                    playVisibleVideo();
                }
            }
        });

        adapter = listView.getAdapter();
        EmptyConfig config = new EmptyConfig();
        config.imageRes = R.drawable.news_empty;
        config.text = "";
        // The subclass adjusts the default empty config before it is applied to the state layer.
        configureState(config);
        stateLayout = new LoadingView(context);

        // With pull-to-refresh the list is wrapped so a pull calls loadData; the first load is
        // then left to the caller.
        if (usePullRefresh()) {
            pullView = new cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView(context, listView);

            pullView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });
            stateLayout.setContent(pullView);
        } else {
            stateLayout.setContent(listView);
        }
        stateLayout.setConfig(config);

        // The state layer is added before the reply bar so the bar is drawn above it.
        addView(stateLayout);

        // Without a pull view nothing else would start the first page, so it is loaded here.
        if (!usePullRefresh()) {
            loadData();
        }

        if (allowsInput()) {
            replyInput = new cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputBar(getContext());
            // Sending appends the text to the card's history and raises its pop score locally,
            // redraws the card and only then posts to the server; returning false when no card is
            // selected leaves the input as it was.
            replyInput.setTextSendListener(new cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputBar.CommentSendListener() {
                @Override
                public boolean send(String text) {
                    if (selectedCombination != null) {
                        cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = selectedCombination.card;
                        cn.fenbedex.talkmoment.chat.ChatMessage message = new cn.fenbedex.talkmoment.chat.ChatMessage();
                        message.content = text;
                        message.receiver = selectedCombination.user;
                        card.history.add(message);
                        card.cardState.mPopScore++;
                        refreshCard();
                        //调用评论接口
                        postComment(text, selectedCombination, message);
                        return true;
                    }
                    return false;
                }
            });
            addView(replyInput);
        }
    }

    /**
     * Cancels the current loader, empties the list, resets footer and state layer, then builds a
     * new loader from the saved arguments and loads its first page.
     */
    protected void reset() {
        if (loader != null) {
            loader.cancel();
        }

        if (adapter != null) {
            adapter.clear();
        }
        footerView.showCurrentState();
        if (stateLayout != null) {
            stateLayout.reset();
        }
        // loadData installs its callback on this new loader, so old callbacks no longer reach the
        // list.
        loader = createLoader(viewArgs);
        loadData();
    }

    /**
     * 删除对应lego_id的卡
     */
    protected void removeCard(cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card) {
        // Linear search by lego id; if nothing matches, i ends equal to the size and nothing is
        // removed. For example with three cards and a match at index 1, only that card is removed
        // and paging is rechecked.
        int i;
        for (i = 0; i < adapter.size(); i++) {
            cn.fenbedex.talkmoment.group.CardData data = (cn.fenbedex.talkmoment.group.CardData) adapter.get(i);
            if (data.recommendData.legoId == card.legoId) {
                break;
            }
        }
        if (i < adapter.size()) {
            adapter.remove(i);
            checkLoadMore();
            // An emptied list switches the state layer to its empty look and clears the footer
            // text.
            stateLayout.setEmpty(adapter.size() == 0);
            if (adapter.isEmpty()) {
                footerView.clearText();
            }
        }
    }

    /**
     * Actions and their codes: 0 search theme, 1 share, 15 comment or open detail, 17 confirm and
     * delete, 18 and 19 and 28 remove locally, 20 score, 21 report, 22 pin, 23 block, 24 favorite,
     * 25 author tap, 27 edit, 29 join.
     */
    protected void initListBridge() {
        listBridge = new GroupListBridge() {
            @Override
            public void dispatchAction(int action, final Object param) {
                if (action == 0) {
                    EventTracker.getInstance().onEvent(getContext(), "search_theme", "" + param);
                    if (itemClickListener != null) {
                        itemClickListener.onSearchTheme();
                    }
                } else if (action == 17) {
                    // Without a dialog builder the delete request is dropped silently.
                    DialogBuilder dialog = cn.fenbedex.talkmoment.AppController.getInstance().createDialog();
                    if (dialog == null) {
                        return;
                    }

                    dialog.setMessage("确定要删除吗")
                            .setConfirmCallback(new ErrorCallback() {
                                @Override
                                public void onComplete(Exception e) {
                                    // The server delete runs only after the user confirms; the
                                    // card is then removed by matching its lego id, whatever
                                    // result the callback receives.
                                    final Long legoId = (Long) param;
                                    cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().deleteLego(legoId, new ResultCallback2() {
                                        @Override
                                        public void onResult(Object o) {
                                            // The adapter is read again because this callback runs
                                            // long after the dialog opened.
                                            adapter = listView.getAdapter();
                                            for (int i = 0; i < adapter.size(); i++) {
                                                cn.fenbedex.talkmoment.group.CardData data = (cn.fenbedex.talkmoment.group.CardData) adapter.get(i);
                                                if (data.recommendData.legoId == legoId) {
                                                    adapter.remove(i);
                                                    checkLoadMore();
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();
                } else if (action == 19) {
                    // Removes the matching card locally with no server call and no paging recheck.
                    long legoId = (Long) param;
                    for (int i = 0; i < adapter.size(); i++) {
                        cn.fenbedex.talkmoment.group.CardData data = (cn.fenbedex.talkmoment.group.CardData) adapter.get(i);
                        if (data.recommendData.legoId == legoId) {
                            adapter.remove(i);
                            break;
                        }
                    }
                } else if (action == 21) {
                    final Long legoId = (Long) param;
                    // Only success shows a toast; a failed report shows nothing here.
                    cn.fenbedex.talkmoment.chat.list.TopicApi.getInstance().reportLego(legoId, new cn.fenbedex.talkmoment.chat.list.TopicApi.OnSuccessCallback() {
                        @Override
                        public void onSuccess() {
                            cn.fenbedex.talkmoment.AppController.getInstance().showToast("");
                        }
                    });
                } else if (action == 22) {
                    final cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = (cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param;
                    final Long legoId = card.legoId;
                    // A positive pin time means pinned; the current state is sent so the server
                    // toggles it, and on a non-null result the local time is cleared or set to
                    // now.
                    boolean isPinned = card.cardState.getmFansGroupStatus().getPinTime() > 0;
                    final boolean fansFlag = isPinned;
                    String desc = "";
                    // Blocks only new pins when opening is not allowed.
                    if (!isPinned && !allowOpen) {
                        desc = "";
                        StringUtils.showToast(getContext(), desc);
                        return;
                    }

                    cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance()
                            .setLegoTop(isPinned, legoId, fansGroup.groupId, new cn.fenbedex.corelib.core.ResultCallback2() {
                                @Override
                                public void onResult(Object o) {
                                    if (o != null) {
                                        String desc = "";
                                        if (fansFlag) {
                                            card.cardState.getmFansGroupStatus().setPinTime(0);
                                        } else {
                                            card.cardState.getmFansGroupStatus().setPinTime(System.currentTimeMillis());
                                        }
                                        card.cardState.updateState();
                                        onCardUpdated(card);
                                        StringUtils.showToast(getContext(), desc);
                                        // Parents learn of pin changes through this listener,
                                        // which is cleared on detach.
                                        if (topChangeListener != null) {
                                            topChangeListener.onResult(true);
                                        }
                                    }
                                }
                            });
                } else if (action == 23) {
                    final cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = (cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param;
                    final Long legoId = card.legoId;
                    // Same toggle pattern as pinning but on the block time, sent through
                    // setLegoSelected; there is no allowOpen check here.
                    boolean isPinned = card.cardState.getmFansGroupStatus().getBlockTime() > 0;
                    final boolean fansFlag = isPinned;

                    cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance()
                            .setLegoSelected(isPinned, legoId, fansGroup.groupId, new cn.fenbedex.corelib.core.ResultCallback2() {
                                @Override
                                public void onResult(Object o) {
                                    if (o != null) {
                                        String desc = "";
                                        if (!fansFlag) {
                                            card.cardState.getmFansGroupStatus().setBlockTime(System.currentTimeMillis());
                                            card.cardState.updateState();
                                        } else {
                                            card.cardState.getmFansGroupStatus().setBlockTime(0);
                                            card.cardState.updateState();
                                        }
                                        onCardUpdated(card);
                                        StringUtils.showToast(getContext(), desc);
                                    }
                                }
                            });
                } else if (action == 24) {
                    final cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = (cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param;
                    final Long legoId = card.legoId;
                    // The current favorite flag is sent and, on a non-null result, flipped locally
                    // before the card is redrawn.
                    final boolean isFavorited = card.cardState.isFavorite();
                    cn.fenbedex.talkmoment.chat.list.TopicApi.getInstance().toggleFavorite(legoId, isFavorited, new cn.fenbedex.corelib.core.ResultCallback2() {
                        @Override
                        public void onResult(Object o) {
                            if (o == null) return;
                            String desc = "";
                            if (isFavorited) {
                                card.cardState.setFavorite(false);
                            } else {
                                card.cardState.setFavorite(true);
                            }
                            onCardUpdated(card);
                            StringUtils.showToast(getContext(), desc);
                        }
                    });

                } else if (action == 1) {
                    final cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = (cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param;
                    cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().shareCard(card);
                } else if (action == 18) {
                    // Posted so the removal runs on a later message, after the current dispatch
                    // finishes; the param object itself, not an index, is removed.
                    cn.fenbedex.talkmoment.AppController.getInstance().post(new cn.fenbedex.corelib.core.DelayedTask() {
                        @Override
                        public void runTask() {
                            if (numberChangedListener != null) {
                                numberChangedListener.onResult(null);
                            }
                            adapter = listView.getAdapter();
                            adapter.remove(param);

                            // An emptied list shows the empty state and clears the footer;
                            // otherwise the next page may be needed to fill the screen.
                            if (adapter.size() == 0) {
                                stateLayout.setEmpty(adapter.isEmpty());
                                footerView.clearText();

                            } else {
                                checkLoadMore();
                            }

                        }
                    });

                } else if (action == 15) {
                    // Users without a bound phone are sent to their profile and nothing else
                    // happens.
                    if (!UserManager.getInstance().isPhoneBound()) {
                        UserManager.getInstance().openProfile();
                        return;
                    }
                    // Without a reply bar this action opens the notification detail, and only
                    // after the server confirms membership; null and false results only show a
                    // toast.
                    if (!allowsInput()) {
                        if (param instanceof cn.fenbedex.talkmoment.group.combination.CombinationActionParams) {
                            selectedCombination = (cn.fenbedex.talkmoment.group.combination.CombinationActionParams) param;
                            cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.checkMemberStatus(selectedCombination.card.cardState.getGroupId(),
                                    cn.fenbedex.talkmoment.UserSession.getUid(), new ResultCallback2<Boolean>() {
                                        @Override
                                        public void onResult(Boolean aBoolean) {
                                            String desc = null;
                                            if (aBoolean == null) {
                                                desc = "";
                                            } else if (!aBoolean) {
                                                desc = "";
                                            } else {
                                                //显示详情
                                                cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView detailView = new cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView(getContext(), selectedCombination.card);
                                                cn.fenbedex.talkmoment.AppController.getInstance().pushView((View) detailView, (ActivityRouter.PageCallback) null);
                                            }

                                            if (desc != null) {
                                                StringUtils.showToast(getContext(), desc);
                                            }
                                        }
                                    });
                            // Click and view events are logged right away, before the membership
                            // answer arrives.
                            EventTracker.getInstance().logCardClick(selectedCombination.card, cn.fenbedex.talkmoment.UserSession.getUid(), selectedCombination.card.legoId);
                            EventTracker.getInstance().logCardView(selectedCombination.card);
                        }
                        return;
                    }
                    if (fansGroup == null) {
                        return;
                    }
                    // Non-members get a toast and a join prompt instead of the reply bar.
                    if (!fansGroup.joined) {
                        StringUtils.showToast(getContext(), "请先加入圈子~");
                        cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().promptJoin(getContext(), fansGroup);
                        return;
                    }
                    if (param instanceof cn.fenbedex.talkmoment.group.combination.CombinationActionParams) {
                        // Marks the bar as pending so it appears when the keyboard raises the view
                        // in onSizeChanged.
                        inputPending = true;
                        selectedCombination = (cn.fenbedex.talkmoment.group.combination.CombinationActionParams) param;
                        WaUserInfoModel user = selectedCombination.user;

                        if (user != null) {
                            if (!cn.fenbedex.talkmoment.UserSession.isLoggedIn()) {
                                UserManager.getInstance().showLogin();
                                return;
                            }
                            // Tapping one's own message opens a sheet instead: index 0 copies the
                            // text, index 1 removes the message from both lists, deletes it on the
                            // server and redraws the card.
                            if (user.getUserId() == cn.fenbedex.talkmoment.UserSession.getUid()) {
                                final cn.fenbedex.talkmoment.widget.ActionSheet2 sheet = new cn.fenbedex.talkmoment.widget.ActionSheet2(getContext());
                                sheet.setList(new String[]{"", ""});
                                sheet.setSelectListener(new cn.fenbedex.talkmoment.widget.ActionSheet2.PopupSelectListener() {
                                    @Override
                                    public void onSelect(int index, String str) {
                                        switch (index) {
                                            case 0:
                                                String desc = "";
                                                StringUtils.copyText(getContext(), desc, selectedCombination.message.content);
                                                break;
                                            case 1:
                                                selectedCombination.card.messages.remove(selectedCombination.message);
                                                selectedCombination.card.history.remove(selectedCombination.message);
                                                cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.deleteCombinationComment(selectedCombination);
                                                refreshCard();
                                                break;
                                        }
                                    }
                                });
                                sheet.show();
                                return;
                            }

                            replyInput.setHint("" + user.getNickName() + ":");
                        } else {
                            replyInput.setHint("");
                        }
                        // The input is cleared after a 500 ms delay rather than at once.
                        cn.fenbedex.talkmoment.AppController.getInstance().postDelayed(new cn.fenbedex.corelib.core.DelayedTask() {
                            @Override
                            public void runTask() {
                                replyInput.clearInput();
                            }
                        }, 500);
                    }
                } else if (action == 20) {
                    // Only JSON parameters are handled; anything else is ignored.
                    if (param instanceof JSONObject) {
                        if (scoreChangeListener == null) {
                            cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().handleScore((JSONObject) param);
                        } else {
                            scoreChangeListener.onResult(param);
                        }
                    }
                } else if (action == 25) {
                    final WaBasicCardStateModel model = (WaBasicCardStateModel) param;
                    // Managers tapping another author get the member menu; tapping themselves, or
                    // any tap by a non-manager, opens the author's page.
                    if (isManager()) {
                        if (model.getAuthor() == cn.fenbedex.talkmoment.UserSession.getUid()) {
                            cn.fenbedex.talkmoment.home.user.profile.FriendApi.openUserPage(getContext(), model.getAuthor());
                        } else {
                            showMemberMenu(model);
                        }
                    } else {
                        cn.fenbedex.talkmoment.home.user.profile.FriendApi.openUserPage(getContext(), model.getAuthor());
                    }
                } else if (action == 27) {
                    cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card = (cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param;
                    // The last argument passes true to the edit view constructor; the view is
                    // pushed with its own callback.
                    cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView editUGCView = new cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView(getContext(), fansGroup, card, true);
                    cn.fenbedex.talkmoment.AppController.getInstance().pushView(editUGCView, editUGCView.getUGCViewCallback());
                } else if (action == 28) {
                    adapter = listView.getAdapter();
                    // Like action 19, but rechecks paging after the removal.
                    long lego_id = ((cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard) param).legoId;
                    for (int i = 0; i < adapter.size(); i++) {
                        cn.fenbedex.talkmoment.group.CardData data = (cn.fenbedex.talkmoment.group.CardData) adapter.get(i);
                        if (data.recommendData.legoId == lego_id) {
                            adapter.remove(i);
                            checkLoadMore();
                            break;
                        }
                    }

                } else if (action == 29) {
                    // A non-null string from the dialog is a message to show and ends the flow;
                    // null means joined, so the group is marked joined and the app forwards to its
                    // page.
                    cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().showJoinDialog(getContext(), listBridge.fansGroup, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String s) {
                            if (s != null) {
                                StringUtils.showToast(getContext(), s);
                                return;
                            }
                            StringUtils.showToast(getContext(), "");
                            listBridge.fansGroup.joined = true;
                            cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().forwardToPage(listBridge.fansGroup.groupId);
                        }
                    });
                }
            }
        };
    }

    /**
     * Fetches the author's status first and builds the sheet in the callback, so no menu appears
     * when fetchMemberStatus does not call back.
     */
    private void showMemberMenu(final WaBasicCardStateModel model) {

        fetchMemberStatus(groupModel.groupId, model.getAuthor(), new cn.fenbedex.corelib.core.ResultCallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject jsonObject) {
                final cn.fenbedex.talkmoment.widget.ActionSheet2 sheet = new cn.fenbedex.talkmoment.widget.ActionSheet2(getContext());
                ArrayList<String> list = new ArrayList<>();
                // The first entry always opens the author's page, which is why index 0 is handled
                // before the switch.
                list.add(model.getAuthorName() + "");

                // Only owners and admins see the three moderation entries; for anyone else the
                // list has one entry and the page opens directly.
                if (groupModel.isOwner() || groupModel.isAdmin(cn.fenbedex.talkmoment.UserSession.getUid())) {

                    // A nonzero activation time means the member is already active, so the entry
                    // offered is the one that unsets it.
                    long created_at = jsonObject.optInt("activated_at");
                    if (created_at != 0) {
                        list.add("取消积极分子");
                    } else {
                        list.add("设为积极分子");
                    }

                    // The blocked flag picks between the release and the lock entry.
                    boolean blocked = jsonObject.optBoolean("blocked");
                    if (blocked) {
                        list.add("放出小黑屋");
                    } else {
                        list.add("关进小黑屋");
                    }
                    list.add("踢出圈子");
                }

                if (list.size() == 1) {
                    cn.fenbedex.talkmoment.home.user.profile.FriendApi.openUserPage(getContext(), model.getAuthor());
                    return;
                }
                sheet.setList(list);
                sheet.setSelectListener(new cn.fenbedex.talkmoment.widget.ActionSheet2.PopupSelectListener() {
                    @Override
                    public void onSelect(int index, String str) {
                        if (index == 0) {
                            cn.fenbedex.talkmoment.home.user.profile.FriendApi.openUserPage(getContext(), model.getAuthor());
                        } else {
                            // Dispatch is by label text, so each case string must match the text
                            // added to the list above.
                            switch (str) {
                                case "踢出圈子":
                                    try {
                                        // The removal request sends the group, the current user's
                                        // id and a one-element members array holding the author.
                                        JSONObject params = new JSONObject();
                                        params.put("group", groupModel.groupId);
                                        params.put("uid", cn.fenbedex.talkmoment.UserSession.getUid());
                                        JSONArray arrs = new JSONArray();
                                        arrs.put(model.getAuthor());
                                        params.put("members", arrs);
                                        HttpClient.post("https://backend.example/group/members/remove", params.toString(), new HttpClient.ResponseCallback() {
                                            @Override
                                            public void onResponse(Exception e, String body) {
                                                handleResponse(body, "TA已经被踢出去了", "");
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case "放出小黑屋":
                                    // Release and lock are GET requests naming the group, the
                                    // current user as auditor and the author as member.
                                    HttpClient.get("https://backend.example/group/member/unblock?group=" + groupModel.groupId +"&auditor_uid="+ cn.fenbedex.talkmoment.UserSession.getUid() + "&member_uid=" + model.getAuthor(), new HttpClient.ResponseCallback() {
                                        @Override
                                        public void onResponse(Exception e, String body) {
                                            showResultToast(body);
                                        }
                                    });
                                    break;
                                case "关进小黑屋":
                                    HttpClient.get("https://backend.example/group/member/block?group=" + groupModel.groupId +"&auditor_uid="+cn.fenbedex.talkmoment.UserSession.getUid() + "&member_uid=" + model.getAuthor(), new HttpClient.ResponseCallback() {
                                        @Override
                                        public void onResponse(Exception e, String body) {
                                            showResultToast(body);
                                        }
                                    });
                                    break;
                                case "设为积极分子":
                                    try {
                                        // Setting and unsetting active status send the same body,
                                        // the group and a one-element members array, and differ
                                        // only in the endpoint.
                                        JSONObject params = new JSONObject();
                                        params.put("group", groupModel.groupId);
                                        JSONArray arrs = new JSONArray();
                                        arrs.put(model.getAuthor());
                                        params.put("members", arrs);
                                        HttpClient.post("https://backend.example/group/active/members/set", params.toString(), new HttpClient.ResponseCallback() {
                                            @Override
                                            public void onResponse(Exception e, String body) {
                                                showResultToast(body);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "取消积极分子":
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("group", groupModel.groupId);
                                        JSONArray arrs = new JSONArray();
                                        arrs.put(model.getAuthor());
                                        params.put("members", arrs);
                                        HttpClient.post("https://backend.example/group/active/members/unset", params.toString(), new HttpClient.ResponseCallback() {
                                            @Override
                                            public void onResponse(Exception e, String body) {
                                                showResultToast(body);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                });
                sheet.show();
            }
        });
    }

    /**
     * Shows the result of a request with no special success or error text.
     */
    private void showResultToast(String body) {
        handleResponse(body, "", "");
    }

    /**
     * Checks two error levels in order: a nonzero top-level err_no shows the error text, a nonzero
     * err_code inside result shows the server's err_msg, and otherwise the success text is shown.
     * A body that fails to parse shows nothing.
     */
    private void handleResponse(String body, String sussfulStr, String errStr) {
        if (sussfulStr.isEmpty()) {
            sussfulStr = "";
        }
        if (errStr.isEmpty()) {
            errStr = "";
        }
        try {
            JSONObject json = new JSONObject(body);
            int err_no = json.optInt("err_no");
            if (err_no != 0) {
                cn.fenbedex.talkmoment.AppController.getInstance().showToast(errStr);
                return;
            }
            JSONObject result = json.optJSONObject("result");
            if (result != null) {
                int err_code = result.optInt("err_code");
                if (err_code != 0) {
                    String errMsg = result.getString("err_msg");
                    cn.fenbedex.talkmoment.AppController.getInstance().showToast(errMsg);
                    return;
                }
            }
            cn.fenbedex.talkmoment.AppController.getInstance().showToast(sussfulStr);
        } catch (Exception e) {
        }
    }

    /**
     * Calls back only when err_no is 0 and parsing succeeds, passing the result object with a null
     * exception; on any other outcome the callback is never called.
     */
    private void fetchMemberStatus(String group, int uid, final cn.fenbedex.corelib.core.ResultCallback<JSONObject> callback) {
        String url = "https://backend.example/group/member/status?group=" + group + "&uid=" + uid;
        cn.fenbedex.corelib.core.DebugLog.log("dev: activemember url:" + url);
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    int err_no = json.optInt("err_no");
                    if (err_no == 0) {
                        JSONObject result = json.optJSONObject("result");
                        long time = result.optLong("created_at");
                        callback.onResult(null, result);
                    }
                } catch (Exception err) {
                }
            }
        });
    }

    /**
     * Returns the RecyclerView's vertical scroll offset, which it estimates from item sizes.
     */
    public int getListViewScrollY() {
        return listView.computeVerticalScrollOffset();
    }

    /**
     * Requires a selected combination; marking its card data changed and setting it back as the
     * model makes the card redraw, and combination cards also refresh their footer.
     */
    private void refreshCard() {
        //重新绘制卡片.
        selectedCombination.cardData.changed = true;
        selectedCombination.cardData.getCard().setModel(selectedCombination.cardData);
        WaGroupStreamBasicCard card = selectedCombination.cardData.getCard();
        if (card instanceof WaGroupStreamCombinationCard) {
            ((WaGroupStreamCombinationCard) card).getFooterView().refresh();
        }
    }

    public GroupListBridge getListBridge() {
        return listBridge;
    }

    /**
     * Both fields are set because the bridge's handlers read the bridge copy while isManager and
     * showMemberMenu read the field here.
     */
    public void setGroupModel(cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel clubModel) {
        this.groupModel = clubModel;
        listBridge.fansGroup = clubModel;
    }

    /**
     * True when a group is set and the current user is its host or a member of it; false when no
     * group is set.
     */
    private boolean isManager() {
        if (groupModel == null) {
            return false;
        }
        if (cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().isCurrentUserHost(groupModel)) {
            return true;
        }
        if (cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager.getInstance().isCurrentUserMember(groupModel)) {
            return true;
        }

        return false;
    }

    public void setNumberChangedListener(cn.fenbedex.corelib.core.ResultCallback2 listener) {
        numberChangedListener = listener;
    }

    /**
     * 播放可见范围最上面的那个message
     */
    private void playVisibleVideo() {
        // Does nothing unless the feature switch enables autoplay.
        if(!FeatureSwitch.getInstance().isAutoPlayEnabled()){
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) listView.getLayoutManager();
        int firstVisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View view = manager.findViewByPosition(i);
            if (view instanceof cn.fenbedex.talkmoment.framework.media.Playable) {
                if (view.getTop() > -LayoutUtil.dp(180)) {
                    ((cn.fenbedex.talkmoment.framework.media.Playable) view).play();
                    break;
                }
            }
        }
    }

    //发送评论操作
    private void postComment(String content, final cn.fenbedex.talkmoment.group.combination.CombinationActionParams combinationActionParams, final cn.fenbedex.talkmoment.chat.ChatMessage message) {

        // Blank text or no target returns before any request is sent.
        if (StringUtils.isEmpty(content) || combinationActionParams == null) {
            return;
        }

        final JSONObject params = new JSONObject();
        // A JSON error while building leaves the body partly filled, and it is still posted.
        try {
            params.put("lego_id", combinationActionParams.card.legoId);
            params.put("uid", UserManager.getInstance().getUserId());
            params.put("refer_msg_id", combinationActionParams.referMsgId);
            JSONObject data = new JSONObject();
            data.put("data", content);
            params.put("content", data.toString());
        } catch (JSONException e) {

        }

        HttpClient.post("https://backend.example/arena/room/lego/comment/post", params.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                // Success depends only on err_no being 0; beans, points and the comment id are
                // still read from result when err_no is nonzero.
                boolean sucessful = false;
                if (e == null && body != null) {
                    try {
                        JSONObject resp = new JSONObject(body);
                        int err_no = resp.getInt("err_no");
                        if (err_no == 0) {
                            sucessful = true;
                        }
                        JSONObject result = resp.optJSONObject("result");
                        JSONObject points = result.optJSONObject("points");
                        JSONObject beans = result.optJSONObject("beans");
                        if (beans != null) {
                            cn.fenbedex.talkmoment.AppController.getInstance().showBeanChange(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                        }
                        JSONObject comment = result.optJSONObject("comment");
                        if (comment != null) {
                            long msg_id = comment.optLong("msg_id");
                            // Writes the server's message id into the message added locally on
                            // send, so later actions on it can refer to the server copy.
                            message.legoId = msg_id;
                        }
                        // Point changes reach the parent only when a score listener is set; they
                        // are not sent to FansGroupManager here.
                        if (scoreChangeListener != null && points != null) {
                            scoreChangeListener.onResult(points);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                String tips = "";
                if (sucessful) {
                    tips = "";
                } else {
                    tips = "";
                }
                StringUtils.showToast(getContext(), tips);
            }
        });
    }

    /**
     * With a pull view an ongoing refresh is not restarted, and the spinner being on makes
     * setListViewData clear the list and scroll to the top; without one the list is cleared at
     * once. Loading starts after 300 ms.
     */
    public void refresh() {

        if (pullView != null) {
            if (pullView.isRefreshing()) {
                return;
            }
            pullView.setRefreshing(true);
        } else {
            adapter.clear();
        }
        cn.fenbedex.talkmoment.AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void runTask() {
                loadData();
            }
        }, 300);
    }

    /**
     * Each call cancels the running request and rewinds to the first page before asking for the
     * next page, so it always reloads from the start.
     */
    private void loadData() {
        if (loader != null) {
            loader.cancel();
            loader.resetPage();
        }

        loader.setLoadCallback(new DataListener.LoadCallback() {
            @Override
            public void onLoaded(ArrayList arrayList) {
                // A null list means a failed load: the spinner stops and the listener hears of the
                // failure, while the current rows stay.
                if (arrayList == null) {
                    if (pullView != null) {
                        pullView.setRefreshing(false);
                    }
                    if (dataChangeListener != null) {
                        dataChangeListener.onLoadFailed();
                    }
                    return;
                }
                // With no footer the loader is told there are no more pages, so only one page is
                // ever shown.
                if (!showFooter) {
                    loader.setNoMore(true);
                }
                setListViewData(arrayList);
            }

            @Override
            public void onItemChanged(Object o) {

            }

            @Override
            public void onStateChanged(boolean b, boolean b1) {

            }
        });
        if (loader != null) {
            loader.loadNext();
        }

    }

    /**
     * 填充列表数据
     */
    private void setListViewData(ArrayList list) {
        if (list == null) {
            return;
        }

        // An empty page after earlier rows means the end was reached, so the footer shows its
        // empty text.
        if (list.size() == 0 && adapter.size() > 0) {
            footerView.showEmpty();
        }

        int subsize = list.size();
        // Logged-out users are limited to ten items: a page of 25 makes the footer show the login
        // limit and passes 10 as the count to trim.
        if (!UserManager.getInstance().isLogined()) {
            if (subsize > 10) {
                footerView.showLoginLimit();
                subsize = 10;
            }
        }

        final ArrayList trimmed = FansGroupRepository.trim(list, subsize);
        boolean wasRefreshing = false;

        // A pull refresh replaces the list rather than appending: the adapter is cleared here and
        // the list scrolled to the top after the append.
        if (pullView != null && pullView.isRefreshing()) {
            pullView.setRefreshing(false);
            adapter.clear();
            wasRefreshing = true;
        }

        if (dataChangeListener != null) {
            dataChangeListener.onDataLoaded(trimmed);
        }

        boolean finalWasRefreshing = wasRefreshing;
        cn.fenbedex.talkmoment.AppController.getInstance().post(new DelayedTask() {
            @Override
            public void runTask() {
                // The footer is attached only when the first rows arrive, the list was empty and
                // footers are on.
                if (adapter.size() == 0 && trimmed.size() > 0 && showFooter) {
                    listView.setFooterView(footerView);
                }

                adapter.addAll(trimmed);
                stateLayout.setEmpty(adapter.isEmpty());
                if (adapter.isEmpty() && list.isEmpty()) {
                    footerView.clearText();
                }
                // The paging check waits 200 ms so the new rows are laid out before the last
                // visible item is read.
                postDelayed(new DelayedTask() {
                    @Override
                    public void runTask() {
                        checkLoadMore();
                    }
                }, 200);

                if (finalWasRefreshing) {
                    listView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Releases the list's image loading hook and drops the score and top listeners, so a parent
     * must set them again after reattaching.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listView != null) {
            listView.releaseGlideRecycleInterface();
        }
        scoreChangeListener = null;
        topChangeListener = null;
    }

    /**
     * Loads the next page when the last visible view is the footer, unless a pull refresh is
     * running, the loader is missing, a load is in flight or the user is logged out. A list
     * holding one row also asks for the next page.
     */
    protected void checkLoadMore() {
        if (pullView != null) {
            if (pullView.isRefreshing()) {
                return;
            }
        }

        LinearLayoutManager manager = (LinearLayoutManager) listView.getLayoutManager();

        int position = manager.findLastVisibleItemPosition();
        View view = manager.findViewByPosition(position);

        if (view instanceof cn.fenbedex.talkmoment.card_feature.flow.FlowStateView) {
            if (loader == null) {
                return;
            }
            if (isLoadingMore()) {
                return;
            }

            if (!UserManager.getInstance().isLogined()) {
                return;
            }

            loader.loadNext();
        } else if (adapter.size() == 1) {
            loader.loadNext();
        }
    }

    /**
     * The reply bar gets the parent's own specs and the state layer fills the full size, so the
     * view always takes the size it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (replyInput != null) {
            replyInput.measure(widthMeasureSpec, heightMeasureSpec);
        }

        LayoutUtil.measure(stateLayout, width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * The keyboard helper decides from the size change whether the keyboard is up; up with a
     * pending input shows the bar, down hides it and clears the pending flag.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        keyboardObserver.onSizeChanged(w, h, oldw, oldh);

        if (keyboardObserver.isKeyboardShown()) {
            Logger2.log("dev +++ input show input");
            if (replyInput != null && inputPending) {
                replyInput.setVisibility(VISIBLE);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls so the tapped item's bottom sits just above the bar: anchor
                        // bottom 1500, list bottom 1200 and bar height 100 give a scroll of 400
                        // pixels.
                        listView.scrollBy(0, selectedCombination.anchorBottom - listView.getBottom() + replyInput.getMeasuredHeight());
                    }
                }, 300);
            }
        } else {
            if (replyInput != null) {
                replyInput.setVisibility(GONE);
                inputPending = false;
            }
        }
    }

    /**
     * The state layer always sits at the top left; the reply bar is placed at the bottom only
     * while visible.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (replyInput != null && replyInput.getVisibility() == VISIBLE) {
            LayoutUtil.layout(replyInput, 0, getMeasuredHeight() - replyInput.getMeasuredHeight());
        }

        LayoutUtil.layout(stateLayout, 0, 0);
    }

    /**
     * Called from the constructor and from reset with the constructor's arguments.
     */
    protected abstract RecommendListAdapter createLoader(Object... args);

    /**
     * Read twice during construction, so it must give the same answer both times.
     */
    protected abstract boolean usePullRefresh();

    protected abstract void configureState(EmptyConfig config);

    protected abstract void onCardUpdated(cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard card);

    /**
     * Subclasses return true while a page is loading, which stops the footer tap and checkLoadMore
     * from asking again.
     */
    protected boolean isLoadingMore() {
        return false;
    }

    public void setHeaderView(View view) {
        listView.setHeaderView(view);
    }

    public WaRecycleAdapter getAdapter() {
        return adapter;
    }

    /**
     * Decides at construction whether the reply bar exists, and later which branch of action 15
     * runs.
     */
    protected boolean allowsInput() {
        return true;
    }

    public Object getLayoutManager() {
        return listView.getLayoutManager();
    }

    public void setDataChangeListener(DataChangeListener listener) {
        this.dataChangeListener = listener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Sets the bridge's isPinned flag; joining sets the end-of-list footer text and rechecks
     * paging, not joining sets a prompt to join.
     */
    public void setDidJoin(boolean joined) {
        if (listBridge != null) {
            listBridge.isPinned = joined;
            if (joined) {
                footerView.setEmptyText("~我是有底线的~");
                checkLoadMore();
            } else {
                footerView.setEmptyText("想看更多内容？请先加入圈子~");
            }
        }
    }

    /**
     * Copies the flag into the bridge's canEdit field.
     */
    public void setIsAuditor(boolean owner) {
        if (listBridge != null) {
            listBridge.canEdit = owner;
        }
    }

    /**
     * Copies the flag into the bridge's isReadOnly field.
     */
    public void setIsMoment(boolean isMoment) {
        if (listBridge != null) {
            listBridge.isReadOnly = isMoment;
        }
    }

    /**
     * Copies the flag into the bridge's showAdminAction field.
     */
    public void setNeedAudit(boolean audit) {
        if (listBridge != null) {
            listBridge.showAdminAction = audit;
        }
    }

    /**
     * Copies the flag into the bridge's isExpired field.
     */
    public void setIsGroup(boolean isGroup) {
        if (listBridge != null) {
            listBridge.isExpired = isGroup;
        }
    }

    public void setmScoreChangeListaner(ResultCallback2 callback) {
        this.scoreChangeListener = callback;
    }

    public void setTopChangeListener(ResultCallback2 callback) {
        this.topChangeListener = callback;
    }

    /**
     * Uses the pull view directly, so it is only for subclasses whose usePullRefresh returned
     * true.
     */
    public void applyColorScheme(int bgColor, int fgColor) {
        pullView.setColorSchemeColors(fgColor);
        stateLayout.setColors(bgColor, fgColor);
        footerView.applyTextColor(bgColor, fgColor);
    }

    /**
     * Receives page timing, each trimmed page before it is appended and load failures.
     */
    public interface DataChangeListener {
        void onPageLoaded(long page);

        void onDataLoaded(ArrayList list);

        void onLoadFailed();

    }

    public interface ItemClickListener {
        void onSearchTheme();
    }
}
