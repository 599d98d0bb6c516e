/*
 * Draws the footer under a group post: a fixed-height count bar with heat, like and comment
 * buttons, an optional comment list and an optional admin pick/diss bar. bind must run before
 * refresh, increasePopScore or any tap, because it sets cardState, cardData, basicCardData and
 * listBridge, which all of these read. Taps either call network managers and report back through
 * listBridge.dispatchAction, or open views through MainController. A like tap also changes the
 * counts locally, writes them back into the card's state model, and refreshes the count bar.
 * Measurement adds up the heights of the visible children, and layout places the comment list
 * above the count bar.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.MainController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.flow.WaTopicFlowModel;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.TopicApi;
import cn.fenbedex.talkmoment.group.combination.CombinationActionParams;
import cn.fenbedex.talkmoment.group.combination.PickDissBar;
import cn.fenbedex.talkmoment.home.user.FansGroupJoinDialog;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaHeatView;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;

import org.json.JSONObject;

import unnamed.DialogCallback;
import unnamed.EventTracker;
import unnamed.LayoutUtil;
import unnamed.PageCallback;
import unnamed.StringUtils;
import unnamed.IconButton;
import unnamed.UserManager;

public class GroupPostActionBar extends ViewGroup {
    private final ActionCountBar actionCountBar;

    /**
     * Taken from cardData.cardState in bind. It is the source of every count shown in
     * ActionCountBar.
     */
    private WaBasicCardStateModel cardState;
    private RecommendCard cardData;
    private CardData basicCardData;
    private GroupListBridge listBridge;
    /**
     * Its bottom edge is passed as anchorBottom when a comment tap is routed through listBridge.
     */
    private View anchorView;

    private final CardMessageList cardCommentList;

    /**
     * Receives the result of a like toggle after it has been dispatched to the bridge.
     */
    private ResultCallback2 scoreChangeListener;

    private PickDissBar adminActionView;

    /**
     * These spacings are in pixels, converted once from dp when the bar is constructed.
     */
    private final int leftPadding = LayoutUtil.dpToPx(16);

    private final int rightPadding = LayoutUtil.dpToPx(16);

    private final int topSpacing = LayoutUtil.dpToPx(6);

    private final int bottomPadding = LayoutUtil.dpToPx(16);

    private final int itemSpacing = LayoutUtil.dpToPx(10);

    public GroupPostActionBar(Context context, View anchorView) {
        super(context);

        setContentDescription(this.getClass().getSimpleName());

        setBackgroundColor(Color.WHITE);

        this.anchorView = anchorView;

        actionCountBar = new ActionCountBar(context);

        addView(actionCountBar);

        cardCommentList = new CardMessageList(context);

        addView(cardCommentList);

        adminActionView = new PickDissBar(context);
        // true maps to PICK and false to DISS. Each choice tracks its own event, then audits the
        // post by group id, legoId and the current user id. The handler reads cardState and
        // cardData, so it needs a prior bind.
        adminActionView.setCallback(new ResultCallback2<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                String action = "DISS";
                if (success) {
                    action = "PICK";
                    EventTracker.getInstance().trackEvent(getContext(), "fanquan_admin_pick");
                } else {
                    EventTracker.getInstance().trackEvent(getContext(), "fanquan_admin_diss");
                }
                String finalAction = action;
                FansGroupManager.getInstance().auditLego(getContext(), cardState.getGroupId(),
                        cardData.legoId, UserManager.getInstance().getUserId(), action, new ResultCallback2<String>() {
                            @Override
                            public void onResult(String s) {
                                // A reply that does not parse as JSON ends here, with no toast and
                                // no dispatch. Otherwise the bar dispatches code 18 with the card,
                                // then code 20 with the "points" object, which is null when that
                                // key is absent.
                                JSONObject jsonObject = StringUtils.parseJson(s);
                                if (jsonObject == null) return;
                                StringUtils.showToast(getContext(), finalAction + "成功");
                                listBridge.dispatchAction(18, basicCardData);
                                JSONObject points = jsonObject.optJSONObject("points");
                                listBridge.dispatchAction(20, points);
                            }
                        });
            }
        });

        addView(adminActionView);
    }

    public void refresh() {
        actionCountBar.refresh();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Total height = count bar + topSpacing, + itemSpacing + comment list when shown, + admin
        // bar when shown, + bottomPadding. For example, a 28dp count bar with both optional parts
        // hidden gives 28 + 6 + 16 = 50dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int innerWidth = width - leftPadding - rightPadding;

        // Width minus 32dp equals innerWidth, because the left and right paddings are 16dp each.
        LayoutUtil.measure(actionCountBar, width - LayoutUtil.dp(32), 0);

        int height = 0;

        height += actionCountBar.getMeasuredHeight();

        height += topSpacing;

        if (cardCommentList.getVisibility() == VISIBLE) {
            height += itemSpacing;

            LayoutUtil.measure(cardCommentList, innerWidth, 0);

            height += cardCommentList.getMeasuredHeight();
        }

        if (adminActionView.getVisibility() == View.VISIBLE) {
            LayoutUtil.measure(adminActionView, width, 0);

            height += adminActionView.getMeasuredHeight();
        }

        height += bottomPadding;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {

        // Children are placed from 8dp down, in this order: comment list, then count bar, then
        // admin bar. This differs from the order in which onMeasure adds up their heights.
        int top = LayoutUtil.dp(8);

        if (cardCommentList.getVisibility() == VISIBLE) {
            LayoutUtil.layout(cardCommentList, leftPadding, top);

            top += cardCommentList.getMeasuredHeight() + itemSpacing;
        }

        LayoutUtil.layout(actionCountBar, LayoutUtil.dp(16), top);

        top += actionCountBar.getMeasuredHeight();

        top += topSpacing;

        if (adminActionView.getVisibility() == View.VISIBLE) {
            LayoutUtil.layout(adminActionView, 0, top);
        }
    }

    /**
     * The visibility of both optional parts is first reset to GONE, so a bar that is bound again
     * does not keep the previous card's state. The comment list is shown only when the card has
     * messages or history. The admin bar is shown only when the bridge's showAdminAction is set.
     */
    public void bind(CardData basicCardData, GroupListBridge listBridge) {
        this.listBridge = listBridge;

        this.basicCardData = basicCardData;
        this.cardData = basicCardData.recommendData;
        this.cardState = cardData.cardState;

        cardCommentList.setVisibility(GONE);
        cardCommentList.setListBridge(listBridge);
        cardCommentList.setBasicCardData(basicCardData);
        if (cardData.messages.size() > 0 || cardData.history.size() > 0) {
            cardCommentList.setVisibility(VISIBLE);
            cardCommentList.setData(this.cardData);
        }

        actionCountBar.refresh();

        adminActionView.setVisibility(GONE);
        if (this.listBridge.showAdminAction) {
            adminActionView.setVisibility(VISIBLE);
        }
    }

    public void setmScoreChangeListaner(ResultCallback2 scoreChangeListener) {
        this.scoreChangeListener = scoreChangeListener;
    }

    public void hideAdminAction() {
        adminActionView.setVisibility(GONE);
    }

    /**
     * Increments the heat score in place, without calling the server, and then redraws the counts.
     */
    public void increasePopScore() {
        cardState.mPopScore++;

        actionCountBar.refresh();
    }

    public void release() {
    }

    /**
     * Arranges one row: heat at the left edge, comment flush right, and like immediately to the
     * left of comment.
     */
    public class ActionCountBar extends ViewGroup {
        private final ActionButton popScoreItem;
        private final ActionButton likeItem;
        private final ActionButton commentItem;

        private int barHeight = LayoutUtil.dpToPx(28);

        public ActionCountBar(Context context) {
            super(context);

            // The last argument is the action type. Heat (4) keeps its count text, while like (0)
            // and comment (1) hide theirs and show only an icon.
            popScoreItem = new ActionButton(context, R.drawable.group_hot_icon, R.drawable.group_hot_icon, "0", 4);
            addView(popScoreItem);

            likeItem = new ActionButton(context, R.drawable.post_like_icon, R.drawable.post_like_icon_highlight, "0", 0);
            likeItem.setCountVisible(false);
            addView(likeItem);

            commentItem = new ActionButton(context, R.drawable.post_message_icon, R.drawable.post_message_icon, "0", 1);
            commentItem.setCountVisible(false);
            addView(commentItem);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The row is always 28dp high, whatever height spec it is given.
            int height = barHeight;

            LayoutUtil.measure(popScoreItem, width, height);

            LayoutUtil.measure(likeItem, width, height);

            LayoutUtil.measure(commentItem, width, height);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            LayoutUtil.layout(popScoreItem, 0, 0);

            // Right-aligned placement. With a row 300px wide and buttons 40px wide, comment sits
            // at 260px and like at 220px.
            int left = getMeasuredWidth() - commentItem.getMeasuredWidth();
            LayoutUtil.layout(commentItem, left, 0);

            left -= likeItem.getMeasuredWidth();
            LayoutUtil.layout(likeItem, left, 0);
        }

        /**
         * Pulls all three counts and the liked icon from cardState, so it needs bind to have run.
         */
        public void refresh() {
            long count;

            count = cardState.getPopScore();
            popScoreItem.setCount(count);

            count = cardState.getLikeNum();
            likeItem.setCount(count);
            likeItem.updateIcon(cardState.isLiked());

            count = cardState.getCommentNum();
            commentItem.setCount(count);
        }
    }

    /**
     * A button showing an icon with an optional count beside it. The action taken on a tap depends
     * on actionType.
     */
    class ActionButton extends ViewGroup {

        private int normalIconRes;
        private int selectedIconRes;
        private TextView countText;
        private boolean selected = false;
        private IconButton iconView;
        // 0: like, 1: comments, 2: forward to group, 4: heat
        private int actionType;
        /**
         * Upper bound on the button width. Count text wider than the space left beside the icon is
         * clamped to fit.
         */
        private final int maxWidth;
        /**
         * The count last passed to setCount. The local like toggle adds to or subtracts from this
         * value.
         */
        private long likeCount;
        private int textPadding;
        private int iconSize;
        private int iconMargin;

        public ActionButton(Context context, int normalIconRes, int selectedIconRes, String defaultCount, int actionType) {
            super(context);

            this.actionType = actionType;

            maxWidth = LayoutUtil.dpToPx(150);

            textPadding = LayoutUtil.dpToPx(4);

            // Heat uses a 46dp icon with an 18dp iconMargin. The other types use a 20dp icon with
            // iconMargin equal to iconSize. iconSize and iconMargin are the two sizes passed to
            // LayoutUtil.measure for the icon.
            if (this.actionType == 4) {
                iconSize = LayoutUtil.dpToPx(46);
                iconMargin = LayoutUtil.dpToPx(18);
            } else {
                iconSize = LayoutUtil.dpToPx(20);
                iconMargin = iconSize;
            }

            this.normalIconRes = normalIconRes;
            this.selectedIconRes = selectedIconRes;

            iconView = new IconButton(context);
            iconView.setImageResource(this.normalIconRes);
            addView(iconView);

            countText = new TextView(context);
            countText.setTextColor(Color.rgb(0x42, 0x42, 0x42));
            countText.setTextSize(14);
            countText.setText(defaultCount);
            countText.setGravity(Gravity.CENTER_VERTICAL);
            countText.setPadding(textPadding, 0, 0, 0);
            addView(countText);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
        }

        public void setCountVisible(boolean b) {
            countText.setVisibility(b ? VISIBLE : GONE);

            postInvalidate();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch is passed to the icon as well, before normal dispatch, so the icon sees
            // the same events even though this button handles the click.
            iconView.dispatchTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Comment (1), share (2) and heat (4) each return early. Only a like (0) continues past
         * the network call into the local toggle below, so the UI changes at once, before the
         * server answers.
         */
        private void handleClick() {

            if (actionType == 0) {
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                // Passes the selection state from before this tap. The result is dispatched as
                // code 20, forwarded to scoreChangeListener if one is set, and when the bridge is
                // refreshing it also triggers goBack with 2.
                TopicApi.getInstance().toggleLikeWithCallback(cardData.legoId, selected, new ResultCallback2() {
                    @Override
                    public void onResult(Object o) {
                        listBridge.dispatchAction(20, o);
                        if (scoreChangeListener != null)
                            scoreChangeListener.onResult(o);
                        if (listBridge.isRefreshing)
                            MainController.getInstance().goBack((ResultCallback2) null, 2);

                    }
                });
            } else if (actionType == 1) {
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // For expired, locked or read-only lists, membership is not checked. Instead the
                // tap is dispatched as code 15, with the anchor's bottom edge and the card.
                if (listBridge.isExpired || listBridge.isLocked || listBridge.isReadOnly) {
                    CombinationActionParams params = new CombinationActionParams();

                    params.anchorBottom = anchorView.getBottom();
                    params.card = basicCardData.recommendData;
                    params.cardData = basicCardData;

                    params.extra = null;

                    listBridge.dispatchAction(15, params);
                } else if (!StringUtils.isEmpty(cardData.cardState.getGroupId())) {
                    FansGroupManager.checkMemberStatus(cardData.cardState.getGroupId(), AppPrefs.getUid(),
                            new ResultCallback2<Boolean>() {
                                @Override
                                public void onResult(Boolean _isMember) {
                                    String error = null;
                                    if (_isMember == null) {
                                        error = "网络错误，请稍后重试";
                                    } else {
                                        if (!_isMember) {
                                            joinGroup(cardData.cardState.getGroupId());
                                        } else {
                                            showNotificationDetail();
                                        }
                                    }

                                    if (error != null) {
                                        StringUtils.showToast(getContext(), error);
                                    }
                                }
                            });

                } else {
                    // With no group id, the detail page opens directly.
                    showNotificationDetail();
                }
                return;
            } else if (actionType == 2) {
                if (cardData == null) {
                    StringUtils.showToast(getContext(), "转圈失败，请稍后重试");
                    return;
                }

                // Opens the share sheet in forward mode. A successful forward adds the returned
                // count to the heat score.
                WaShareToGroupView shareToGroupView = new WaShareToGroupView(getContext(), cardData.message.content, cardData,
                        2, -1L, null);
                shareToGroupView.setForwardDoneCallback(new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Exception e, Integer integer) {
                        // The callback's count is added to the heat score; an error or a missing
                        // count adds nothing.
                        if (e != null || integer == null) return;
                        cardState.mPopScore += integer;

                        actionCountBar.refresh();
                    }
                });
                shareToGroupView.setIsForward(true);
                shareToGroupView.playEnterAnimation();
                return;
            } else if (actionType == 4) {
                // Opens the heat view for this post, seeded with the current heat score.
                WaHeatView fansGroupHeatView = new WaHeatView(getContext(), cardData.legoId, cardState.getPopScore());

                MainController.getInstance().showView(fansGroupHeatView);

                return;
            }

            // Flips the selection, then adjusts the counts. For example, with likeCount 5 and heat
            // 3, a first tap gives 6 and 4, and a second tap gives 5 and 3. The heat score is
            // never taken below 0, but likeCount has no floor.
            updateIcon(!selected);

            if (selected) {
                likeCount++;

                cardState.mPopScore++;
            } else {
                likeCount--;

                if (cardState.mPopScore > 0) {
                    cardState.mPopScore--;
                }
            }

            setCount(likeCount);

            if (actionType == 0) {
                cardState.setLiked(selected);
                cardState.setLikeNum(likeCount);
            } else if (actionType == 1) {
                cardState.setFavorite(selected);
                cardState.setFavoriteNum(likeCount);
            }

            // The state is serialized into cardData.topic, and also into the flow model when the
            // extra is a WaTopicFlowModel. It is saved to storage only when the model has a
            // database id other than -1. Exceptions from the update are swallowed, so the count
            // refresh below still runs.
            cardState.updateState();
            cardData.topic = cardState.toString();
            cardData.cardState = cardState;
            basicCardData.recommendData = cardData;
            if (basicCardData.extra instanceof WaTopicFlowModel) {
                WaTopicFlowModel waTopicFlowModel = (WaTopicFlowModel) basicCardData.extra;
                waTopicFlowModel.mStateData = cardState.toString();

                if (waTopicFlowModel.getDbId() != -1) {
                    try {
                        WaTopicFlowModel.update(waTopicFlowModel);
                    } catch (Exception e) {

                    }
                }
            }

            actionCountBar.refresh();
        }

        private void joinGroup(String groupId) {
            // Fetches the group, then offers a join dialog. A failed or empty fetch shows a toast
            // instead.
            FansGroupManager.getInstance().fetchGroup(groupId, new ResultCallback<FansGroupModel>() {
                @Override
                public void onResult(Exception e, FansGroupModel fansGroupModel) {
                    // A failed fetch shows a toast; otherwise the dialog is built with the returned
                    // model.
                    if (e != null || fansGroupModel == null) {
                        StringUtils.showToast(getContext(), "网络错误，请稍后重试");
                        return;
                    }
                    FansGroupJoinDialog dialog = new FansGroupJoinDialog(getContext(), fansGroupModel);

                    dialog.setJoinedCallback(new ErrorCallback() {
                        @Override
                        public void onComplete(Exception e) {
                            MainController.getInstance().showToast("加入成功");

                            // After a successful join, hides the join button in the header, but
                            // only when this bar sits directly inside a CardContainer.
                            ViewGroup groupView = (ViewGroup) GroupPostActionBar.this.getParent();
                            if (groupView instanceof WaGroupStreamCombinationCard.CardContainer) {
                                ((WaGroupStreamCombinationCard.CardContainer) groupView).headerView.joinButton.setVisibility(GONE);
                            }
                        }
                    });

                    MainController.getInstance().showDialog(dialog, new DialogCallback.Listener() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }

        private void showNotificationDetail() {
            // When a comment is completed on the detail page, the comment list reloads from
            // cardData and the counts are redrawn. The visibility of the list is not changed here.
            GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), cardData);
            detailView.setCommentDoneCallback(new ErrorCallback() {
                @Override
                public void onComplete(Exception e) {
                    cardCommentList.setData(cardData);

                    actionCountBar.refresh();
                }
            });

            MainController.getInstance().showPage((View) detailView, (PageCallback.Listener) null);
        }

        /**
         * Stores the count for the local toggle and shows it as a plain decimal number.
         */
        public void setCount(long count) {
            this.likeCount = count;

            String str = count + "";

            countText.setText(str);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width starts at maxWidth. Count text is first measured unconstrained (a spec of
            // 0 is UNSPECIFIED). If it is wider than maxWidth minus textPadding minus iconSize, it
            // is clamped to that width and the button stays at maxWidth. Otherwise the button
            // shrinks to text + padding + icon. For example, with a 20dp icon and 30dp of text,
            // the button is 54dp wide. With the count hidden, the width is the icon width plus
            // 20dp.
            int width = maxWidth;
            int height = MeasureSpec.getSize(heightMeasureSpec);

            LayoutUtil.measure(iconView, iconSize, iconMargin);

            if (countText.getVisibility() == VISIBLE) {
                int textWidth = width - textPadding - iconSize;

                countText.measure(0, heightMeasureSpec);

                if (countText.getMeasuredWidth() > textWidth) {
                    LayoutUtil.measure(countText, textWidth, height);
                } else {
                    width = countText.getMeasuredWidth() + textPadding + iconSize;
                }
            } else {
                width = iconView.getMeasuredWidth() + LayoutUtil.dp(20);
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {

            // The icon is always centered vertically. With a count, the icon sits at the left and
            // the text follows it after textPadding. Without a count, the icon is also centered
            // horizontally, so a 20dp icon in a 40dp button sits 10dp in.
            int top = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
            if (countText.getVisibility() == VISIBLE) {
                LayoutUtil.layout(iconView, 0, top);

                int left = iconView.getMeasuredWidth() + textPadding;

                LayoutUtil.layout(countText, left, 0);
            } else {
                int left = (getMeasuredWidth() - iconView.getMeasuredWidth()) / 2;

                LayoutUtil.layout(iconView, left, top);
            }
        }

        /**
         * Only the selected flag and the image change here. The counts are left to the caller.
         */
        public void updateIcon(boolean b) {

            this.selected = b;

            if (this.selected) {
                iconView.setImageResource(selectedIconRes);
            } else {
                iconView.setImageResource(normalIconRes);
            }
        }
    }
}
