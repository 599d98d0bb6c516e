/*
 * Shows one card's detail screen: a header naming the source group, a loading and error wrapper
 * around a scrolling combination card, a comment input bar and a floating add-to-timeline button.
 * The card comes either from a RecommendCard passed in or, when only a legoId is given, from an
 * HTTP fetch in loadSession. setModel wraps the card in a CardData that the combination card
 * renders. Actions raised by the card come back through streamListBridge.dispatchAction, and typed
 * comments go through login and membership checks to sendComment, which shows the message locally,
 * redraws through refreshCard and then posts it. The view measures and places its children itself
 * in onMeasure and onLayout.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.list.TopicApi;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.DanmuHost;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.group.CardData;
import cn.fenbedex.talkmoment.group.GroupListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamBasicCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.combination.CombinationActionParams;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputBar;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.widget.ActionSheet2;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatSessionLoader;
import unnamed.DialogBuilder;
import unnamed.HttpClient;
import unnamed.CircleTransform;
import unnamed.EventTracker;
import unnamed.EmptyConfig;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.JsonUtil;
import unnamed.KeyboardHeightHelper;
import unnamed.LoadingView;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;
import unnamed.UrlUtils;
import unnamed.UserManager;
import unnamed.ViewUtils;

/**
 * Every constructor ends in init, which builds the children and calls loadSession at once, so
 * whether model is set before init decides between rendering directly and fetching by legoId.
 */
public class GroupNotificationDetailView extends FrameLayout {
    /**
     * The card on screen. The legoId constructor leaves it null until loadSession creates an empty
     * card for the fetch to fill. The bridge actions and the comment path dereference it directly.
     */
    private RecommendCard model;
    /**
     * Read only once, in init; only the legoId constructor sets it, so changing it after
     * construction has no effect.
     */
    private boolean showDeleteButton = true;
    private long legoId;
    /**
     * CardData wrapper built by setModel; setOutCommendModel and sendComment use it as the
     * cardData of reply targets, so they depend on setModel having run.
     */
    private CardData basicModel;
    private LoadingView stateView;
    private ScrollView scrollView;
    private WaGroupStreamCombinationCard combinationCard;
    private GroupListBridge streamListBridge;
    private CommentInputBar inputBar;
    /**
     * What the next comment answers; null means a top-level comment. sendComment fills it with a
     * fresh target pointing at model when it is null, and refreshCard redraws through its
     * cardData.
     */
    private CombinationActionParams replyTarget;
    /**
     * Target handed in from outside through setOutCommendModel; refreshCard redraws its cardData
     * as well.
     */
    private CombinationActionParams outerReplyTarget;
    private KeyboardHeightHelper sizeTracker;
    private ImageView addTimelineButton;
    private ResultCallback2 topListener;
    private SourceHeaderView headerView;
    private FansGroupModel groupModel;
    private ErrorCallback commentDoneCallback;
    /**
     * When true, sending skips the membership check and the bridge is marked read-only.
     */
    private boolean isMoment;
    /**
     * Bridge of the previous page; the delete action and action 22 forward events to it when it is
     * set.
     */
    private GroupListBridge lastPageListBridge;

    /**
     * Starts with no card, so loadSession in init requests it by legoId.
     */
    public GroupNotificationDetailView(@NonNull Context context, long legoId, boolean showDeleteButton) {
        super(context);
        this.legoId = legoId;
        this.showDeleteButton = showDeleteButton;
        init(context);
    }

    /**
     * model must be non-null because legoId is read from it. A null groupModel falls back to the
     * card's own fansGroup, and because model is set, loadSession renders without a request.
     */
    public GroupNotificationDetailView(@NonNull Context context, RecommendCard model, FansGroupModel groupModel) {
        super(context);
        this.model = model;
        this.legoId = this.model.legoId;
        this.groupModel = groupModel;
        if (this.groupModel == null) {
            this.groupModel = this.model.fansGroup;
        }
        init(context);
    }

    public GroupNotificationDetailView(@NonNull Context context, RecommendCard model) {
        this(context, model, (FansGroupModel) null);
    }

    /**
     * readOnly is applied after init has returned and the card has already been rendered; it only
     * flips canEdit on the bridge that init created.
     */
    public GroupNotificationDetailView(@NonNull Context context, RecommendCard model, boolean readOnly) {
        this(context, model, (FansGroupModel)null);
        this.streamListBridge.canEdit =!readOnly;
    }

    /**
     * headerView.bindGroup ignores calls once a group is bound, so only the first named group
     * changes the header; the bridge and the background still follow every call.
     */
    public void setGroupModel(FansGroupModel fansGroupModel) {
        this.groupModel = fansGroupModel;
        streamListBridge.fansGroup = fansGroupModel;
        headerView.bindGroup(groupModel);
        // A null group or a group without a theme keeps the current background color.
        if (fansGroupModel == null || fansGroupModel.theme == null) {
            return;
        }
        setBackgroundColor(groupModel.theme.getColor());
    }

    public void setLastPageListBridge(GroupListBridge lastPageListBridge) {
        this.lastPageListBridge = lastPageListBridge;
    }

    /**
     * The bridge's isReadOnly makes the reply action bind its target without a membership check.
     */
    public void setIsMoment(boolean isMoment) {
        this.isMoment = isMoment;
        if (this.streamListBridge != null)
        this.streamListBridge.isReadOnly = isMoment;
    }

    public void setTopListener(ResultCallback2 topListener) {
        this.topListener = topListener;
    }

    /**
     * Children are added as header, state view, input bar and then button, so the button is added
     * last of the four and sits above the others in drawing order.
     */
    private void init(Context context) {
        // Default background; setModel and setGroupModel replace it with the group's theme color
        // when one is known.
        setBackgroundColor(0xFFF1F3F5);
        sizeTracker = new KeyboardHeightHelper(context);
        headerView = new SourceHeaderView(context);
        addView(headerView);

        stateView = new LoadingView(context);
        scrollView = new ScrollView(context);
        combinationCard = new WaGroupStreamCombinationCard(context);
        combinationCard.disableBackground();
        if (!showDeleteButton) {
            combinationCard.hideDelBtn();
        }
        // Stays hidden until setModel gives it data and makes it visible.
        combinationCard.setVisibility(View.GONE);
        scrollView.addView(combinationCard);
        scrollView.setBackgroundColor(0x08000000);
        // The LoadingView holds the scroll view and switches between it, a loading state and an
        // error state with retry.
        stateView.setContent(scrollView);
        EmptyConfig config = new EmptyConfig();
        config.retryEnabled = true;
        stateView.setConfig(config);
        addView(stateView);
        stateView.getLoadingView().setBackgroundColor(Color.TRANSPARENT);
        stateView.setOnRetryListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Retry is only offered after a failed fetch by legoId, so the fetch runs again.
                model = null;
                loadSession();
            }
        });
        // Handles actions raised by the combination card, keyed by number. Each branch reads
        // model, which is non-null by then because loadSession assigns it before any fetch starts.
        streamListBridge = new GroupListBridge() {
            @Override
            public void dispatchAction(int actionType, Object data) {
                // Local copy of the current card's id used by the highlight and favorite branches;
                // it shadows the legoId field.
                final Long legoId = model.legoId;
                switch (actionType) {
                    case 1:
                        FansGroupManager.getInstance().shareCard(model);
                        break;
                    case 2:
                        AppController.getInstance().share("share2");
                        break;
                    // Reply request. A logged-out user is sent to login. In read-only mode the
                    // target is bound at once; otherwise only a confirmed member gets the reply
                    // target.
                    case 15:
                        if (!AppPrefs.isLogin()) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        if (isReadOnly) {
                            bindReplyTarget((CombinationActionParams) data);
                            return;
                        }
                        FansGroupManager.checkMemberStatus(model.cardState.getGroupId(), AppPrefs.getUid(), new ResultCallback2<Boolean>() {
                            @Override
                            public void onResult(Boolean isFansMember) {
                                // A null result means the check itself failed; like a non-member,
                                // the user is taken into the group instead of replying.
                                if (isFansMember == null) {
                                    FansGroupManager.getInstance().enterGroupFromId(getContext(), model.cardState.getGroupId());
                                    return;
                                }
                                // 非成员
                                if (!isFansMember) {
                                    FansGroupManager.getInstance().enterGroupFromId(getContext(), model.cardState.getGroupId());
                                    return;
                                }
                                // 成员
                                bindReplyTarget((CombinationActionParams) data);
                            }
                        });
                        break;
                    // Delete: asks for confirmation, deletes the lego, goes back, and then passes
                    // model to the previous page's bridge as action 28.
                    case 17:
                        final DialogBuilder builder = AppController.getInstance().createDialog();
                        if (builder == null) {
                            return;
                        }
                        // The confirm callback is an ErrorCallback, and its onError body is the
                        // confirmed path.
                        builder.setMessage("确定要删除吗").setOnConfirm(new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                final Long legoId = model.legoId;
                                FansGroupManager.getInstance().deleteLego(legoId, new ResultCallback2() {
                                    @Override
                                    public void onResult(Object result) {
                                        // back() runs before the previous page is told, with
                                        // whatever non-exceptional result deleteLego returns.
                                        AppController.getInstance().back();
                                        if (lastPageListBridge == null) {
                                            return;
                                        }
                                        lastPageListBridge.dispatchAction(28, model);
                                    }
                                });
                            }
                        }).show();
                        break;

                    case 18:
                        combinationCard.hidePickOrDiss();
                        AppController.getInstance().back();
                        break;
                    // Forwarded unchanged, and only when a previous page bridge exists.
                    case 22:
                        if (lastPageListBridge != null) {
                            lastPageListBridge.dispatchAction(22, data);
                        }
                        break;
                    // Highlight toggle: selected is true when selectedTime is positive, and the
                    // same flag goes to setLegoSelected. For example, selectedTime 0 gives
                    // selected false, and after success selectedTime becomes the current millis
                    // and the toast reports it as set.
                    case 23:
                        final boolean selected = model.cardState.getmFansGroupStatus().getSelectedTime() > 0;// 是否已经精华
                        // fansGroup is the bridge's field, set from groupModel in init and updated
                        // by setGroupModel.
                        FansGroupManager.getInstance().setLegoSelected(selected, legoId, fansGroup.groupId, new ResultCallback2() {
                            @Override
                            public void onResult(Object result) {
                                // A null result leaves the local state and the toast untouched.
                                if (result == null) {
                                    return;
                                }
                                String msg = "设置精华成功";
                                if (!selected) {
                                    model.cardState.getmFansGroupStatus().setSelectedTime(System.currentTimeMillis());
                                    model.cardState.updateState();
                                }else {
                                    model.cardState.getmFansGroupStatus().setSelectedTime(0L);
                                    msg = "取消精华成功";
                                    model.cardState.updateState();
                                }
                                JsonUtil.showToast(getContext(), msg);
                            }
                        });
                        break;
                    case 27:
                        // Opens the edit view with the bridge's group and the current card.
                        WaEditUGCView editView = new WaEditUGCView(getContext(), fansGroup, model, true);
                        AppController.getInstance().showView(editView, editView.getUGCViewCallback());
                        break;
                    case 24:
                        // Favorite toggle: the current flag is sent, and only a non-null result
                        // flips cardState's favorite and picks the toast text.
                        final boolean favorite = model.cardState.isFavorite();
                        TopicApi.getInstance().toggleFavorite(legoId, favorite, new ResultCallback2() {
                            @Override
                            public void onResult(Object result) {
                                if (result == null) {
                                    return;
                                }
                                String tip = "收藏成功";
                                if (favorite) {
                                    model.cardState.setFavorite(false);
                                    tip = "取消收藏成功";
                                }else {
                                    model.cardState.setFavorite(true);
                                }
                                JsonUtil.showToast(getContext(), tip);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };

        // fansGroup here is whatever the constructor stored in groupModel, which is still null for
        // the legoId constructor until setGroupModel runs.
        streamListBridge.isLocked = true;
        streamListBridge.fansGroup = this.groupModel;
        combinationCard.setStreamListBridge(streamListBridge);
        inputBar = new CommentInputBar(getContext());
        // Returns false only when the user must log in first; in every other case it returns true
        // before the asynchronous membership check has answered.
        inputBar.setTextSendListener(new CommentInputBar.CommentSendListener() {
            @Override
            public boolean send(final String content) {
                if (!AppPrefs.isLogin()) {
                    UserManager.getInstance().showLogin();
                    return false;
                }
                // In moment mode the comment is sent without asking whether the user is a group
                // member.
                if (isMoment) {
                    sendComment(content);
                    return true;
                }
                FansGroupManager.checkMemberStatus(model.cardState.getGroupId(), AppPrefs.getUid(), new ResultCallback2<Boolean>() {
                    @Override
                    public void onResult(Boolean isFansMember) {
                        String errorMsg = null;
                        if (isFansMember == null) {
                            errorMsg = "网络错误，请稍后重试";
                        } else {
                            if (!isFansMember) {
                                // A non-member is taken into the group and the typed text is put
                                // back into the bar.
                                FansGroupManager.getInstance().enterGroupFromId(getContext(), model.cardState.getGroupId());
                                inputBar.setText(content);
                            } else {
                                sendComment(content);
                            }
                        }
                        if (errorMsg != null){
                            JsonUtil.showToast(getContext(), errorMsg);
                        }
                    }
                });
                return true;
            }
        });
        addView(inputBar);
        addTimelineButton = new ImageView(context);
        addTimelineButton.setImageResource(R.drawable.ic_add_timeline);
        addTimelineButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Extra guard against repeated taps on top of OnSafeClickListener.
                if (JsonUtil.isFastClick()) {
                    return;
                }
                EventTracker.getInstance().onEvent(getContext(), "fanquan_addtimeline");
                DanmuHost.addToTimeline(getContext(), combinationCard);
            }
        });
        // Hidden here, and no code in this view shows it.
        addTimelineButton.setVisibility(View.GONE);
        addView(addTimelineButton);
        // Runs last because setModel, which it may call at once, needs combinationCard, headerView
        // and streamListBridge to exist.
        loadSession();
    }

    /**
     * For the user's own message it shows a copy or delete sheet and returns early, leaving the
     * hint and input alone. For another user's message the hint becomes "reply to nickname:", and
     * with no user the hint is the plain comment prompt; both of these cases clear the input.
     */
    public void bindReplyTarget(CombinationActionParams target) {
        replyTarget = target;
        WaUserInfoModel user = null;
        if (this.replyTarget != null) {
            user = replyTarget.user;
        }
        if (user != null) {
            if (user.getUserId() == AppPrefs.getUid()) {
                ActionSheet2 actionSheet = new ActionSheet2(getContext());
                actionSheet.setList(new String[]{"复制", "删除"});
                actionSheet.setSelectListener(new ActionSheet2.PopupSelectListener() {
                    @Override
                    public void onSelect(int index, String item) {
                        switch (index) {
                            case 0:
                                JsonUtil.copyToClipboard(getContext(), "回复", replyTarget.message.content);
                                break;
                            case 1:
                                // The message is removed from the card's local messages and
                                // history before the server delete is requested, and the card is
                                // then redrawn.
                                replyTarget.card.messages.remove(replyTarget.message);
                                replyTarget.card.history.remove(replyTarget.message);
                                FansGroupManager.deleteCombinationComment(replyTarget);
                                // refreshCard ignores any exception, so a target without cardData
                                // just skips the redraw.
                                refreshCard();
                                break;
                        }
                    }
                });
                actionSheet.show();
                return;
            }
            inputBar.setHint("回复" + user.getNickName() + ":");
        } else {
            inputBar.setHint("评论");
        }

        inputBar.clearInput();
    }

    /**
     * Copies the user, referMsgId and message from the outer target but points card and cardData
     * at this view's basicModel, so the reply is posted on this card; setModel must have run
     * first.
     */
    public void setOutCommendModel(CombinationActionParams outerTarget) {
        outerReplyTarget = outerTarget;
        if (outerReplyTarget == null) {
            bindReplyTarget(null);
        } else {
            CombinationActionParams target = new CombinationActionParams();
            target.card = basicModel.recommendData;
            target.user = outerReplyTarget.user;
            target.referMsgId = outerReplyTarget.referMsgId;
            target.message = outerReplyTarget.message;
            target.cardData = basicModel;
            bindReplyTarget(target);
        }
    }

    /**
     * A reply aimed at the user's own message is turned into a top-level comment by dropping the
     * target before the branch is chosen.
     */
    private void sendComment(String text) {
        final ChatMessage msg = new ChatMessage();
        msg.content = text;

        // Replying to oneself is not allowed to set a receiver, so the target is cleared and the
        // top-level path is taken.
        if (this.replyTarget != null && this.replyTarget.user != null) {
            if (replyTarget.user.getUserId() == AppPrefs.getUid()) {
                replyTarget = null;
            }
        }
        if (this.replyTarget != null) {
            msg.receiver = this.replyTarget.user;
            // The comment is shown locally before the request is sent. If the post fails, only a
            // toast is shown and the message stays in model.history.
            model.history.add(msg);
            refreshCard();
            postCommentRequest(text, replyTarget, msg);
        } else {
            // Top-level path: a fresh target is built for this card, and the card's popularity
            // score goes up by one before the redraw.
            this.replyTarget = new CombinationActionParams();
            model.history.add(msg);
            // cardData is set before refreshCard, which redraws through replyTarget.cardData.
            replyTarget.cardData = basicModel;
            model.cardState.mPopScore += 1;
            refreshCard();
            // card must be set before postCommentRequest, which reads replyTarget.card.legoId.
            replyTarget.card = model;
            postCommentRequest(text, replyTarget, msg);
        }
    }

    public void setCommentDoneCallback(ErrorCallback commentDoneCallback) {
        this.commentDoneCallback = commentDoneCallback;
    }

    /**
     * Marking cardData changed and setting it back on its card makes the card redraw; the outer
     * target's card is redrawn the same way. Any exception stops the remaining steps and is
     * ignored.
     */
    private void refreshCard() {
        try {
            replyTarget.cardData.changed = true;
            replyTarget.cardData.getCard().setModel(replyTarget.cardData);
            if (outerReplyTarget != null) {
                outerReplyTarget.cardData.changed = true;
                outerReplyTarget.cardData.getCard().setModel(outerReplyTarget.cardData);
            }
            WaGroupStreamBasicCard card = replyTarget.cardData.getCard();
            if (card instanceof WaGroupStreamCombinationCard) {
                ((WaGroupStreamCombinationCard) card).getFooterView().refresh();
            }
        }catch (Exception e) {

        }

    }

    private void postCommentRequest(String text, final CombinationActionParams replyTarget, final ChatMessage msg) {
        // Empty text or a null target returns before any request, though the caller has already
        // shown the message locally.
        if (JsonUtil.isEmpty(text)) {
            return;
        }
        if (replyTarget == null) {
            return;
        }

        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("lego_id", replyTarget.card.legoId);
            wrapper.put("uid", AppPrefs.getUid());
            // A zero referMsgId is sent as -1, and any other id is sent unchanged.
            wrapper.put("refer_msg_id", replyTarget.referMsgId == 0 ? -1 : replyTarget.referMsgId);
            JSONObject wrapper1 = new JSONObject();
            wrapper1.put("data", text);
            // content is a JSON string nested as a string value: text hi is sent as content
            // {"data":"hi"}.
            wrapper.put("content", wrapper1.toString());
        } catch (JSONException e) {

        }
        HttpClient.post("https://api.service.example/arena/room/lego/comment/post", wrapper.toString(), new HttpClient.Callback() {
            @Override
            public void onResponse(Exception e, String body) {
                // Success means no transport error, a body, and err_no equal to 0.
                boolean isOK = false;
                if (e == null && body != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // isOK is set before result is read, so a failure while reading result
                        // afterwards is only logged and still counts as success.
                        isOK = jsonObject.getInt("err_no") == 0;
                        JSONObject result = jsonObject.optJSONObject("result");
                        result.optJSONObject("points");
                        JSONObject beans = result.optJSONObject("beans");
                        if (beans != null){
                            // optInt gives 0 for a missing field, so an absent delta or total is
                            // passed on as 0.
                            AppController.getInstance().showBeanChange(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                        }

                        JSONObject comment = result.optJSONObject("comment");
                        if (comment != null) {
                            long commentId = comment.optLong("msg_id");
                            // The server's msg_id is stored on the locally shown message.
                            msg.legoId = commentId;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (isOK) {
                    JsonUtil.showToast(getContext(),"评论成功");
                    if (commentDoneCallback != null) {
                        // onError(null) is used as the done signal for a successful comment.
                        commentDoneCallback.onError(null);
                    }
                }else {
                    JsonUtil.showToast(getContext(), "评论失败，请稍后重试~");
                }
            }
        });

    }

    /**
     * With a card already set it renders at once. Otherwise it creates an empty card so model is
     * never null during the request, and fillTopic fills that card. A transport failure, an
     * unparsable body, a missing result or a null from fillTopic shows the error state, and retry
     * clears model to take the fetch path again.
     */
    private void loadSession() {
        stateView.showLoading();

        if (model != null) {
            setModel(model);
            stateView.hideLoading(false);
        } else {
            model = new RecommendCard();
            HttpClient.get("https://api.service.example/converse/user/session/by/lego_id?uid=" + AppPrefs.getUid() + "&with_all=true&lego_id=" + legoId, new HttpClient.Callback() {
                @Override
                public void onResponse(Exception e, String body) {
                    if (e == null && body != null) {
                        JSONObject object = JsonUtil.parseJson(body);
                        if (object == null) {
                            stateView.showError();
                            return;
                        }
                        // Loading is hidden before the result is checked, so the error state can
                        // still follow.
                        stateView.hideLoading(false);
                        RecommendCard recommendCard = object.optJSONObject("result") == null ? null : ChatSessionLoader.fillTopic(object.optJSONObject("result"), true, model);
                        if (recommendCard == null) {
                            stateView.showError();
                            return;
                        }
                        stateView.hideLoading(false);
                        setModel(recommendCard);
                    } else {
                        stateView.showError();
                    }
                }
            });
        }
    }
    /**
     * Wraps the card as the single item at index 0 and shows it even when cardState is null. The
     * theme and header are applied only when cardState exists, and the header keeps the first
     * group it was bound to.
     */
    public void setModel(RecommendCard rc) {
        // Admin actions on the bridge follow the card's selected flag.
        streamListBridge.showAdminAction = rc.selected;
        CardData cardData = new CardData();
        cardData.recommendData = rc;
        cardData.index = 0;
        cardData.state = rc.cardState;
        this.basicModel = cardData;
        combinationCard.setModel(basicModel);
        combinationCard.setVisibility(View.VISIBLE);
        if (rc.cardState == null) {
            return;
        }
        if (rc.cardState.mFromGroup != null) {
            setBackgroundColor(rc.cardState.mFromGroup.theme.getColor());
        }
        headerView.bindGroup(rc.cardState.mFromGroup);
    }


    /**
     * Takes the full size it is offered. The header is measured first so that the state view gets
     * the rest of the height: for a height of 1920, a 150 header and a 120 input bar, the state
     * view gets 1650. The button is measured with 0 specs, which are UNSPECIFIED, so it takes its
     * natural size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if(inputBar != null)
        inputBar.measure(widthMeasureSpec, heightMeasureSpec);

        ViewUtils.measureView(headerView, width, 0);
        ViewUtils.measureView(stateView, width, height - headerView.getMeasuredHeight() - inputBar.getMeasuredHeight());
        addTimelineButton.measure(0, 0);
    }

    /**
     * The header is placed at the top and the state view below it. The input bar is placed at the
     * bottom only while visible, and the button 16dp from the right and 66dp above the bottom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtils.layoutView(headerView, 0, 0);
        ViewUtils.layoutView(stateView, 0, headerView.getMeasuredHeight());
        if (inputBar != null && inputBar.getVisibility() == VISIBLE)
        ViewUtils.layoutView(inputBar, 0, getMeasuredHeight() - inputBar.getMeasuredHeight());
        ViewUtils.layoutView(addTimelineButton, getMeasuredWidth() - ViewUtils.dp(16) - addTimelineButton.getMeasuredWidth(), getMeasuredHeight() - ViewUtils.dp(66) - addTimelineButton.getMeasuredHeight());
    }

    /**
     * Each touch-down notifies AppController before normal dispatch; the dispatch result is
     * returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppController.getInstance().onTouchDown();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes are passed on to the keyboard height helper.
        this.sizeTracker.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any media playing elsewhere is stopped when this view appears, and again when it is
        // removed.
        MediaManager.getInstance().stopAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        MediaManager.getInstance().stopAll();
        super.onDetachedFromWindow();
    }

    public void resetInput() {
        inputBar.clearInput();
    }

    /**
     * Title bar that shows the Details title until a group is bound, then replaces it with a from
     * label, a round avatar and the group name, all tinted from the group's theme.
     */
    class SourceHeaderView extends TitleBar2 {
        private TextView groupNameView;
        private BorderImageView groupAvatar;
        private TextView fromLabel;
        private FansGroupModel currentGroup;

        public SourceHeaderView(Context context) {
            super(context);
            this.fromLabel = new TextView(getContext());
            this.fromLabel.setTextSize(12);
            this.fromLabel.setTextColor(0xFF808080);
            this.fromLabel.setText("来自：");
            addView(fromLabel);

            groupAvatar = new BorderImageView(getContext());
            groupAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupDetail();
                }
            });
            addView(groupAvatar);

            this.groupNameView = new TextView(getContext());
            groupNameView.setTextColor(0xFF424242);
            groupNameView.setTextSize(16);
            groupNameView.setSingleLine();
            groupNameView.setEllipsize(TextUtils.TruncateAt.END);

            groupNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupDetail();
                }
            });

            addView(groupNameView);
            // hidden until a group is bound
            ViewUtils.hideViews(new View[]{fromLabel, groupAvatar, groupNameView});

            setTitle("详情");
        }

        /**
         * Ignores fast repeated taps and invalid contexts. currentGroup is set whenever these
         * views are shown, because bindGroup unhides them.
         */
        private void openGroupDetail() {
            if (JsonUtil.isFastClick()) {
                return;
            }
            if (JsonUtil.isContextInvalid(getContext())) {
                return;
            }
            FansGroupManager.getInstance().enterGroupById(getContext(), currentGroup.groupId);
        }

        /**
         * Binds only once: after the first named group, later calls return at once, and null or
         * nameless groups are ignored. White is used when the group has no theme. Text, back
         * button and divider colors are derived from the background color, and the button and
         * input bar backgrounds are cleared to transparent so the themed view behind them shows.
         */
        public void bindGroup(FansGroupModel groupModel) {
            if (currentGroup != null) {
                return;
            }
            if (groupModel == null || groupModel.name == null) {
                return;
            }
            setTitle("");
            ViewUtils.showViews(new View[]{fromLabel, groupAvatar, groupNameView});
            currentGroup = groupModel;
            loadAvatar(this.currentGroup.avatarUrl, this.groupAvatar);
            groupNameView.setText(groupModel.name);
            int color = 0xFFFFFFFF;
            if (groupModel.theme != null) {
                color = groupModel.theme.getColor();
            }
            setBackgroundColor(color);
            addTimelineButton.setBackgroundColor(0);
            inputBar.setBackgroundColor(0);
            groupNameView.setTextColor(ColorUtils.textColor(color));
            fromLabel.setTextColor(ColorUtils.subTextColor(color));
            backButton.setFilterColor(ColorUtils.textColor(color));
            divider.setBackgroundColor(ColorUtils.dividerColor(color));
        }

        private void loadAvatar(String origin, ImageView view) {
            if (origin == null) {
                return;
            }
            // An avatar URL ending in the default avatar file name is swapped for a fixed default
            // image.
            if (origin.endsWith("default_avatar.jpeg")) {
                origin = "http://image.cdn.example/legoman/avatar/avatardefault_avatar.png";
            }

            // A destroyed context is not given an image request.
            if (JsonUtil.isContextDestroyed(getContext())) {
                return;
            }

            String url = UrlUtils.formatImageUrl(origin);
            // The formatted URL is stored as the view's tag under adapter_loadimg.
            view.setTag(cn.fenbedex.talkmoment.card_feature.R.id.adapter_loadimg, url);
            // Loaded center-cropped and cut to a circle with a 24dp radius value.
            ImageLoader.with(getContext())
                    .load(url)
                    .apply(new RequestOptions().apply(ImageOptions.OptCenterCropConfig)
                    .transform(new CircleTransform(WaApplication.appContext, ViewUtils.dpToPx(24))))
                    .into(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            fromLabel.measure(0, 0);
            ViewUtils.measureSquare(groupAvatar, ViewUtils.dpToPx(24));
            // The name width is the header width minus 144dp, exactly; a 360dp header gives 216dp,
            // and the name ends in an ellipsis when longer.
            groupNameView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - ViewUtils.dpToPx(144), MeasureSpec.EXACTLY), 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int startY = ViewLayoutUtils.getTopInset(getContext());
            // Each child is vertically centered on the back button: with a button top of 24, a
            // button height of 48 and a label height of 16, the label top is 24 + (48 - 16) / 2 =
            // 40.
            ViewUtils.layoutView(fromLabel, backButton.getRight(), backButton.getTop() + (backButton.getMeasuredHeight() - fromLabel.getMeasuredHeight()) / 2);
            ViewUtils.layoutView(groupAvatar, fromLabel.getRight(), backButton.getTop() + (backButton.getMeasuredHeight() - groupAvatar.getMeasuredHeight()) / 2);
            // The name starts 4dp right of the avatar, which itself follows the from label
            // directly.
            ViewUtils.layoutView(groupNameView, groupAvatar.getRight() + ViewUtils.dpToPx(4), backButton.getTop() + (backButton.getMeasuredHeight() - groupNameView.getMeasuredHeight()) / 2);
        }
    }
}
