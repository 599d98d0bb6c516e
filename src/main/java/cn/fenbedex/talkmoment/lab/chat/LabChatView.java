/*
 * Shows one lab room's chat: the message list, an input bar below it, a new-message badge and a
 * member-count label, all stacked in this FrameLayout. Attaching to a window enters the room,
 * starts hearing events and, in some cases, asks the server for the history total; detaching
 * undoes each of these steps and resets cached images. Room messages from the model are handled on
 * the UI thread: they are sorted, duplicates are dropped by message id, and they are appended,
 * then the list is held at the bottom. If the view has not been sized yet, they count as unread
 * instead. A picked picture is compressed and shown at once as an uploading card; when the upload
 * succeeds, its remote URL is sent to the room as a "pic" message.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.SoundPlayer;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.chat.TimeDividerHelper;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.UploadProgressData;
import cn.fenbedex.talkmoment.chat.list.CachedImageView;
import cn.fenbedex.talkmoment.chat.list.CardSelectionState;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.chat.list.UnreadBadgeView;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.WaLabModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.EventBus;
import unnamed.HttpClient;
import unnamed.ImageCompressBuilder;
import unnamed.CompressCallback;
import unnamed.LayoutUtil;
import unnamed.Logger2;
import unnamed.QiniuUploader;
import unnamed.StringUtils;
import unnamed.UserManager;
import unnamed.MessageEvent;
import unnamed.MessageEventListener;
import unnamed.MessageEventDispatcher;
import unnamed.NumChangedListener;

// 实验室房间的聊天列表视图
public class LabChatView extends FrameLayout implements WaLabModel.MessageListener, MessageEventListener {

    // 布局完成前收到的新消息
    private ArrayList<CardModel> pendingItems;

    // 底部输入Bar
    private ChatBar inputBar;

    /**
     * Room model shared with LabManager. This view registers itself on it in the constructor and
     * unregisters when detached.
     */
    private WaLabModel model;

    /**
     * Written by onSizeChanged from the height change. Nothing in this class reads it.
     */
    private boolean keyboardShown;

    /**
     * Its prependDividers turns each batch of new message cards into the list of items that is
     * added to the adapter.
     */
    private TimeDividerHelper commentMerger;
    private NoticeBanner loadingView;

    private WaLabChatListView listView;
    private WaPullRecycleView recyclerView;

    private WaRecycleAdapter adapter;

    // 底部提示新消息的View
    private UnreadBadgeView scrollButton;

    private TextView badgeView;
    /**
     * Threshold for keyboard detection in onSizeChanged. A shrink in height of more than 80dp
     * counts as the keyboard opening.
     */
    private int baseHeight;
    private NumChangedListener numChangedListener;

    /**
     * One 300ms run started by startAnimation. A touch-down in dispatchTouchEvent cancels it.
     */
    private ValueAnimator animator;
    /**
     * Registered under "onRoomMemberCountChanged" only when the model comes from the socket. The
     * detach path uses the same check, so every add has a matching remove.
     */
    private EventBus.Listener memberCountListener;

    // 用来去重的消息ID
    private List<Long> messageIds;

    // 是否已发送进入房间
    private boolean roomEntered;

    /**
     * The room's screen: its messages in the list, the input bar under it (whose picture button
     * picks pictures for the room), the unread badge and the member count; it hears the room's
     * new messages through the model.
     */
    public LabChatView(Context context, WaLabModel model)  {
        super(context);
        this.model = model;
        pendingItems = new ArrayList<>();
        messageIds = new ArrayList<>();
        commentMerger = new TimeDividerHelper();
        // For example, at a density of 3 this is 240 pixels.
        baseHeight = LayoutUtil.dp(80);

        loadingView = new NoticeBanner(context);
        addView(loadingView);
        // This selection state is marked as being in the lab before the list view is built with
        // it.
        CardSelectionState state = new CardSelectionState();
        state.inLab = true;
        listView = new WaLabChatListView(context, state);
        adapter = listView.getAdapter();
        // The pull-to-refresh wrapper, not listView itself, is the child added to this layout.
        // Measure and layout only handle the wrapper.
        recyclerView = new WaPullRecycleView(context, listView);
        addView(recyclerView);

        inputBar = new ChatBar(context, 4);
        inputBar.setFrom(this);
        inputBar.setHasUpImage(true);
        // Only picture selection is handled here. The picker result does not come back through
        // onActivityResult in this class; it arrives in messageEventBack as a MessageEvent, which
        // needs the dispatcher registration done in onAttachedToWindow.
        inputBar.setOnChatBarOperationListener(new ChatBar.OperationListener() {
            @Override
            public void onSelectImage() {
                Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                // The same request code is used as the "type" extra. messageEventBack filters on
                // that value to find this room's picture results.
                intent.putExtra("type", WaPictureSelectActivity.REQUEST_LAB_IMAGE);
                ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_LAB_IMAGE);
            }
        });
        // The order of the addView calls sets the drawing order. The badge and the member label
        // come last, so they are drawn over the list and the input bar.
        addView(inputBar);
        scrollButton = new UnreadBadgeView(context);
        addView(scrollButton);
        badgeView = new TextView(context);
        addView(badgeView);

        // Keeps the newest card in view while the list settles after new messages.
        animator = ValueAnimator.ofInt(0, 1);
        animator.setDuration(300L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame jumps to the end again, so the newest card stays in view while rows
                // bind and change height during the 300ms.
                listView.scrollToPosition(adapter.size());
            }
        });
        memberCountListener = new EventBus.Listener() {
            @Override
            public void onEvent(Object... args) {
                // The first event argument is turned into text and parsed as JSON. An unparsable
                // payload gives null and is ignored.
                final JSONObject json = StringUtils.parseJsonObject(String.valueOf(args[0]));
                // The event bus carries counts for every room. Only events whose "room" equals
                // this model's id are used; for example, a payload with room "a1" and count 12
                // sets "12人" only in the view for room a1.
                if (json == null || !LabChatView.this.model.mId.equals(json.optString("room"))) return;
                // The text change is posted to the view's message queue, so the TextView is only
                // changed on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        badgeView.setText(json.optLong("count") + "人");
                    }
                });
            }
        };
        // The callback holds a back reference so that dismissing the page can leave the room.
        viewCallback = new ChatViewCallback();
        viewCallback.chatView = this;
        // From here on, onMessages can be called for this room even before the view is attached.
        model.addListener(this);
    }

    private void sendEnterRoom() {
        // The flag is set before sending, and there is no early return here, so each attach sends
        // "enter" again. sendExitRoom uses the flag to send "exit" at most once per enter.
        roomEntered = true;
        // Points LabManager at this room while it is open. sendExitRoom sets it back to null.
        LabManager.getInstance().setLabModel(model);
        LabManager.getInstance().reportState(ChatEvent.create("enter_room", null));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UserManager.getInstance().getUserId());
            // addRoomId puts this room's id into the payload before it is sent. The same step is
            // used in sendExitRoom and sendPicMessage.
            model.addRoomId(jsonObject);
            LabManager.getInstance().sendJson("enter", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void sendExitRoom() {
        // onDismiss and onDetachedFromWindow both call this method. The guard keeps the second
        // call from sending a duplicate "exit".
        if (!roomEntered) return;
        roomEntered = false;
        LabManager.getInstance().setLabModel(null);
        LabManager.getInstance().reportState(ChatEvent.create("exit_room", null));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UserManager.getInstance().getUserId());
            model.addRoomId(jsonObject);
            LabManager.getInstance().sendJson("exit", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ChatViewCallback getChatViewCallback() {
        // This is the instance made in the constructor, with chatView already set to this view.
        return viewCallback;
    }

    //-------------------------------------------
    private ChatViewCallback viewCallback;
    public class ChatViewCallback extends ActivityRouter.PageCallback {
        LabChatView chatView;

        @Override
        public void onDismiss() {
            // Leaves the room before the app is told the chat closed and before the base class
            // dismisses the page.
            chatView.sendExitRoom();
            AppController.getInstance().onChatViewClosed();
            super.onDismiss();
        }

        @Override
        public boolean interceptTouch(boolean b, MotionEvent motionEvent, View view) {
            // Always returns false, so this page never claims touches through the router.
            return false;
        }
    }

    // 选图返回后压缩并上传
    @Override
    public void messageEventBack(Object data) {
        // Every event sent through the dispatcher reaches this method. Anything that is not a
        // MessageEvent from the lab picture request is ignored.
        if(!(data instanceof MessageEvent)) return;
        MessageEvent event = (MessageEvent) data;

        if(event.type != WaPictureSelectActivity.REQUEST_LAB_IMAGE) return;

        // The compressed copy is written under the app data path. Only onSuccess continues, with
        // that file's path; errors are dropped and no card is created.
        ImageCompressBuilder.with(getContext()).
                load(event.path).
                targetDir(StoragePaths.getDataPath()).
                callback(new CompressCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file, int width, int height) {
                        uploadImage(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).start();
    }

    private void uploadImage(String imagePath) {

        AppController.getInstance().onImageSending();
        // Sending a picture resets the unread badge, since the list is about to scroll to the
        // bottom.
        scrollButton.setCount(0);

        // 新建一条正在上传的图片消息
        final WaLabChatModel chat = new WaLabChatModel();

        // The card starts as an upload request with a fresh basic state. Its data holds only the
        // local path until uploadFile adds the remote URL.
        chat.mType = "request_upload_image";
        chat.mStateModel = new WaBasicCardStateModel();
        chat.mState = chat.mStateModel.toString();

        chat.mRoom = model.mId;

        final FireworksImageModel iModel = new FireworksImageModel(chat.mData);
        iModel.setLocalPath(imagePath);
        chat.mData = iModel.toString();

        ArrayList<WaLabChatModel> chats = new ArrayList<>();
        chats.add(chat);

        // The message is tracked with -1L, before it is shown, and its id is never put into
        // messageIds.
        LabManager.getInstance().trackPending(chat, -1L);
        // 加入列表并开始上传
        appendModels(chats, true, imagePath, adapter.size());

        // Also adds the message to the model's own message list, next to the cards in the adapter.
        model.getMessage().add(chat);

        listView.scrollToPosition(adapter.size());
    }


    // 把消息加到底部，滚动后开始上传
    public void appendModels(List<WaLabChatModel> models, boolean needScroll, final String path, final int index) {
        // A message can expand into several cards, because its comments follow it. An empty result
        // means nothing to add and no upload starts.
        final List<CardModel> items = toListItems(models);
        if (items.size() == 0)
            return;

        adapter.addAll(items);

        // Scrolls one position past the last new card so that it ends fully in view.
        listView.smoothScrollToPosition(adapter.indexOf(items.get(items.size()-1)) + 1);

        postDelayed(new DelayedTask() {
            @Override
            public void safeRun() {
                // items.get(0) is the message card itself, since toListItems puts a message before
                // its comments. The 200ms delay lets the smooth scroll begin before uploading.
                startUpload(path, index, items.get(0));
            }
        }, 200L);
    }

    // 去重
    public ArrayList<WaLabChatModel> filterNewMessages(ArrayList<WaLabChatModel> sortedMessages) {

        // A null or empty input is returned as it is, not as a new list.
        if(sortedMessages == null || sortedMessages.isEmpty())
            return sortedMessages;

        final ArrayList<WaLabChatModel> dstMessages = new ArrayList<WaLabChatModel>();

        for(WaLabChatModel m: sortedMessages) {
            // Ids are recorded as they are kept, so a repeated id inside one batch is dropped too.
            // The id list only grows, and each lookup walks the whole list.
            if(messageIds.contains(m.mMessageId))
                continue;
            else {
                dstMessages.add(m);
                messageIds.add(m.mMessageId);
            }
        }

        return dstMessages;
    }


    private void startUpload(final String imagePath, final int index, final CardModel item) {
        uploadFile(imagePath, index, item);
    }

    public void uploadFile(final String path, final int index, final CardModel waBasicCardData) {
        // Progress is shown through the card's data model only when one is bound. Without it, the
        // upload still runs and a success still sends the message.
        if(waBasicCardData.mDataModel != null )
            ((UploadProgressData)waBasicCardData.mDataModel).setProgress(0);

        // 文件上传，有进度，有失败和成功的回调
        QiniuUploader.getInstance().enqueueImageUpload(path, new QiniuUploader.UploadProgressCallback() {
            @Override
            public void onProgress(double progress, String fileKey) {
                Logger2.log("yyy", index + "     " + path + "   --->waBasicCardData.progress :" + progress);

                if(waBasicCardData.mDataModel != null ) {
                    Logger2.log("yyy", index + "     " + path + "waBasicCardData.mBindObject != null   --->waBasicCardData.progress :" + progress);
                    ((UploadProgressData) waBasicCardData.mDataModel).setProgress((int) progress);
                }
            }

            @Override
            public void onSuccess(String url) {
                // 记录云上的地址并刷新UI
                if(waBasicCardData.mDataModel != null ) {
                    // Writes the remote URL into the card's image data and passes the updated
                    // message to WaLabChatModel.update. Progress 100 marks it done.
                    FireworksImageModel iModel = new FireworksImageModel(waBasicCardData.getData());
                    iModel.setRemoteUrl(url);
                    WaLabChatModel chat = (WaLabChatModel) waBasicCardData.getModel();
                    chat.mData = iModel.toString();
                    WaLabChatModel.update(chat);

                    ((UploadProgressData)waBasicCardData.mDataModel).setProgress(100);
                    ((UploadProgressData)waBasicCardData.mDataModel).setRemoteUrl(url);
                }

                // Without a non-empty URL, no message is sent, even after the card was updated.
                if(url == null || "".equals(url))
                    return;

                // 发送图片消息到服务器
                sendPicMessage(url,  waBasicCardData.getTime());
            }

            @Override
            public void onFailure() {
                Logger2.log("yyy", index + "     " + path + "   --->uploadFail() :");
                // 标记上传失败
                if(waBasicCardData.mDataModel != null ) {
                    Logger2.log("yyy", index + "     " + path + "  waBasicCardData.mBindObject != null --->waBasicCardData.uploadFail :");
                    ((UploadProgressData)waBasicCardData.mDataModel).setProgress(-1);
                }
            }
        });
    }

    // 把图片的云地址发给服务器
    private void sendPicMessage(String path, long time) {

        // Payload shape: uid, room id, type "pic", time, and content holding the URL as "data"
        // plus "from". For example, for user 42 the "from" value is "userbot_42".
        JSONObject jsonObject = new JSONObject();
        try {
            int userId = UserManager.getInstance().getUserId();
            jsonObject.put("uid", userId);
            model.addRoomId(jsonObject);

            JSONObject data = new JSONObject();
            data.put("data", path);
            // This value contains "userbot", the substring onMessages looks for in a sender when
            // deciding to vibrate.
            data.put("from", "userbot_" + userId);

            jsonObject.put("content", data);
            jsonObject.put("type", "pic");

            jsonObject.put("time", time);
            Logger2.log("yyy", jsonObject.toString());
            LabManager.getInstance().sendJson("message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public List<CardModel> toListItems(List<WaLabChatModel> models) {
        final List<CardModel> cardModels = new ArrayList<>();

        for (WaLabChatModel m : models) {
            final CardModel card = new CardModel(m);
            // Tagging each card with the room model lets later code reach the room from a card.
            card.mTag = this.model;
            cardModels.add(card);

            // 没有评论的话，Size = 0
            final List<CardModel> comments = extractComments(m);
            if (!comments.isEmpty())
                cardModels.addAll(comments);
        }
        return cardModels;
    }

    // 从消息的data中取出评论
    private List<CardModel> extractComments(WaLabChatModel m) {

        final List<CardModel> comments = new ArrayList<>();
        final String source = m.mData;

        // Data that is null or empty has no comments.
        final boolean valid = StringUtils.isNotEmpty(source);
        if (!valid)
            return comments;

        try {
            final JSONObject json = new JSONObject(source);
            // A missing "comments" key or data that is not a JSON object throws and ends the loop.
            // Comments parsed before the failure are still returned.
            final JSONArray array = json.getJSONArray("comments");
            for (int i = 0; i < array.length(); i++) {
                final String raw = array.getString(i);
                final CardData data = new CardData();
                data.data = raw;
                // Each raw comment string becomes an expanded "request" card, placed right after
                // its message.
                data.type = "request";
                final CardModel r = new CardModel(data);
                r.mExpanded = true;
                comments.add(r);
            }

        } catch (JSONException e) { }

        return comments;
    }

    public void setOnNumChanged(NumChangedListener onNumChanged) {
        numChangedListener = onNumChanged;
    }

    private void loadHistory(final long time, final ResultCallback2<JSONObject> callback) {

        final JSONObject objects = new JSONObject();

        try {
            objects.put("room", model.mId);
            objects.put("uid", UserManager.getInstance().getUserId());
            objects.put("start_created_at", time);
            // Asks for at most 10 records created from the given time.
            objects.put("limit", 10);

            HttpClient.request(
                    "https://chatbot.api.example/arena/room/history/list/by/created_at",
                    objects.toString(),
                    new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception err, String content) {

                            // Every failure path returns null to the callback: a transport error,
                            // a null body, a body that is not JSON, an "err_no" other than 0 (a
                            // missing "err_no" counts as -1), or a missing "result".
                            if (err != null || content == null) {
                                callback.onResult(null);
                                return;
                            }
                            JSONObject json = null;
                            try {
                                json = new JSONObject(content);
                            } catch (JSONException e) {
                                callback.onResult(null);
                                return;
                            }
                            if (json.optInt("err_no", -1) != 0) {
                                callback.onResult(null);
                                return;
                            }
                            try {
                                final JSONObject result = json.getJSONObject("result");
                                callback.onResult(result);
                            } catch (JSONException e) {
                                callback.onResult(null);
                                return;
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 排序去重后加入adapter
    private ArrayList<CardModel> appendNewMessages(final ArrayList<WaLabChatModel> models) {

        final ArrayList<CardModel> cards = new ArrayList<CardModel>();
        if(models==null ||models.isEmpty())
            return cards;

        // Sorts a copy, so the caller's list keeps its order.
        ArrayList<WaLabChatModel> sortedMessages = new ArrayList<WaLabChatModel>(models);
        LabManager.sortByCreateTime(sortedMessages);

        for(WaLabChatModel m:filterNewMessages(sortedMessages)) {
            final CardModel item = new CardModel(m);
            item.mTag = this.model;
            cards.add(item);
        }

        // If every message was a duplicate, the adapter is left untouched and an empty list is
        // returned.
        if(cards.isEmpty())
            return cards;

        // The returned list is exactly what was added to the adapter. onMessages keeps it as
        // pending items when the view has not been sized yet.
        final ArrayList<CardModel> items = commentMerger.prependDividers(cards);
        adapter.addAll(items);
        return items;
    }


    private void updatePendingScroll() {
        if(pendingItems==null || pendingItems.size() < 1)
            return;

        // Once the view has been sized, messages are followed by auto-scroll, so pending unread
        // items are dropped and the badge is cleared.
        if(layoutReady) {
            pendingItems.clear();
            scrollButton.setCount(0);
            return;
        }

        CardModel item = pendingItems.get(0);
        // The unread count runs from the first pending item to the end. For example, with 20 items
        // and the first pending item at index 17, the badge shows 3.
        final int index = adapter.indexOf(item);
        // 显示未读的新消息数量
        scrollButton.setCount(adapter.size()-index);


    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Any touch-down stops the auto-scroll at once, so the user can scroll away while
                // a batch is still settling.
                cancelAnimation();
                break;
            }
        }
        return super.dispatchTouchEvent(e);
    }



    private void cancelAnimation() {
        animator.cancel();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the listener under the same condition used in onAttachedToWindow to add it.
        if(this.model.mIsFromSocket) LabManager.getInstance().removeListener("onRoomMemberCountChanged", memberCountListener);

        model.setDetailShown(false);
        model.removeListener(this);
        // The model saves its own last value back before this view lets it go.
        model.saveLast(model.getLast());
        MessageEventDispatcher.getInstance().unregister(this);
        // Does nothing if onDismiss has already left the room.
        sendExitRoom();

        releaseViews(this);
    }

    // 递归释放子View
    private void releaseViews(final View view) {

        // A cached image is reset, and its children are not searched.
        if(view instanceof CachedImageView) {
            ((CachedImageView)view).reset();
            return;
        }
        if(view instanceof ViewGroup) {

            for(int i = 0, end = ((ViewGroup)view).getChildCount(); i < end; ++i) {
                releaseViews(((ViewGroup)view).getChildAt(i));
            }
            return;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(this.model.mIsFromSocket) LabManager.getInstance().addListener("onRoomMemberCountChanged", memberCountListener);

        // Only comment rooms that are not live socket rooms, or that are fake socket rooms, ask
        // for a history total. The request starts at the current time.
        if(model.mIsComment && (!model.mIsFromSocket || model.mIsFakeFromSocket)) {
            loadHistory(System.currentTimeMillis(), new ResultCallback2<JSONObject>() {
                @Override
                public void onResult(final JSONObject object) {
                    if (object == null)
                        return;
                    final long total = object.optLong("total");
                    // A total of 0 is never reported, so the listener only ever receives positive
                    // totals.
                    if(total == 0)
                        return;

                    if (numChangedListener != null)
                        numChangedListener.onNumChanged(total);
                }
            });
        }
        sendEnterRoom();
        MessageEventDispatcher.getInstance().register(this);
        model.setDetailShown(true);
        // Opening the room resets the model's wait count to 0.
        model.mWaitCount = 0;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        // The input bar takes the full width spec but an unspecified height, so it picks its own
        // height. The list gets everything above it.
        inputBar.measure(widthMeasureSpec, 0);
        // The member label has a fixed height of 32dp and picks its own width.
        badgeView.measure(0, MeasureSpec.makeMeasureSpec(LayoutUtil.dp(32), MeasureSpec.EXACTLY));
        scrollButton.measure(0, 0);

        LayoutUtil.measureExactly(recyclerView, w, h - inputBar.getMeasuredHeight());
        // The banner is measured with a height of 0.
        LayoutUtil.measureExactly(loadingView, w, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 高度减少超过baseHeight视为键盘弹出
        if (oldh - h > baseHeight) {
            keyboardShown = true;
            LabManager.getInstance().reportState(ChatEvent.create("keyboard_show", null));
        } else {
            keyboardShown = false;
            LabManager.getInstance().reportState(ChatEvent.create("keyboard_hide", null));
        }

        inputBar.hideVoiceRecord();
        // Every resize jumps to the bottom and marks the view as ready. The pending-item call
        // after this clears any unread count that built up before the first sizing.
        listView.scrollToPosition(adapter.size());
        layoutReady = true;
        updatePendingScroll();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(loadingView, 0, 0);
        LayoutUtil.layout(recyclerView, 0, 0);
        // The input bar sits right under the list, so the two stack down from the top.
        LayoutUtil.layout(inputBar, 0, recyclerView.getBottom());

        // The new-message badge sits 32dp from the right edge, with its bottom lined up with the
        // list's bottom, just above the input bar.
        LayoutUtil.layout(scrollButton, getMeasuredWidth()-scrollButton.getMeasuredWidth()-LayoutUtil.dp(32), recyclerView.getBottom()-scrollButton.getMeasuredHeight());
        // The member label is pinned to the right edge, 56dp from the top.
        LayoutUtil.layout(badgeView, getMeasuredWidth()-badgeView.getMeasuredWidth(), LayoutUtil.dp(56));
    }

    /**
     * Set by onSizeChanged and never reset, so it only decides how messages arriving before the
     * first sizing are handled.
     */
    private boolean layoutReady;




    // 收到新消息
    @Override
    public void onMessages(final ArrayList<WaLabChatModel> messages) {
        // All of the work, including changes to the adapter, runs inside a Runnable posted to this
        // view's queue.
        post(new Runnable() {
            @Override
            public void run() {
                boolean vibrate = false;
                // 有userbot的消息时震动
                for(WaLabChatModel item: messages) {
                    // A batch vibrates at most once for 50ms, however many senders contain
                    // "userbot".
                    if(item.mFrom != null && item.mFrom.contains("userbot"))
                        vibrate = true;
                }
                if(vibrate) {
                    SoundPlayer.vibrate2(getContext(), 50L);
                }

                ArrayList<CardModel> items = appendNewMessages(messages);

                if (layoutReady) {
                    startAnimation();
                } else {
                    pendingItems.addAll(items);
                    updatePendingScroll();
                }
            }
        });


    }

    private void startAnimation() {
        // Jumps to the end first, then the animator keeps it there for 300ms.
        listView.scrollToPosition(adapter.size());
        animator.start();
    }


}
