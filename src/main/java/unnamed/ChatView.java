/*
 * Shows the chat screen for one room. It starts from the provider's cached messages and pages
 * older history from a server endpoint, falling back to the local database when that fails. Text,
 * image and audio messages go out as JSON through LabManager, and a local pending model is added
 * to the provider for each one. The scroll listener and onSizeChanged keep atBottom current, and
 * onItemAdded reads it to decide whether a new message scrolls into view or is counted on the
 * badge. The history paths share the oldestCreatedAt cursor and the knownMessageIds set, and
 * listeners are added on attach and removed on detach.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.corelib.core.DataCallback;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.Logger;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;
import unnamed.StringUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPaths;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaCrypto;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.ChatDataUtils;
import cn.fenbedex.talkmoment.chat.DialogChatInterface;
import cn.fenbedex.talkmoment.chat.TimeDividerHelper;
import cn.fenbedex.talkmoment.chat.WaChatModel;
import cn.fenbedex.talkmoment.chat.bar.ChatBar;
import cn.fenbedex.talkmoment.chat.bar.VoiceRecordOverlay;
import cn.fenbedex.talkmoment.chat.data.AudioCardData;
import cn.fenbedex.talkmoment.chat.data.ChatCardData;
import cn.fenbedex.talkmoment.chat.data.ImageCardData;
import cn.fenbedex.talkmoment.chat.data.ImageUploadBinding;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.group.MembersListPage;
import cn.fenbedex.talkmoment.chat.list.ChatListCallback;
import cn.fenbedex.talkmoment.chat.list.ChatListItem;
import cn.fenbedex.talkmoment.chat.list.LabStateFormatter;
import cn.fenbedex.talkmoment.chat.list.NewMessageBadge;
import cn.fenbedex.talkmoment.chat.list.ReleasableView;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.lab.chat.LabStateBar;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import cn.fenbedex.talkmoment.widget.ActionSheetContentView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built as a FrameLayout whose children it measures and lays out by hand, stacked as title bar,
 * list (with the state bar over its top), chat bar, and a badge over the list's lower right
 * corner.
 */
public class ChatView extends FrameLayout implements TimedListener<WaLabChatModel>, MessageEventReceiver, UserObservers.BlockListener, UserObservers.ActiveListener {
  private WaPullRecycleView pullRefreshView;
  private ChatTitleBar titleBar;
  private WaTalkModel talkModel;
  private WaLabChatListView chatListView;
  private WaRecycleAdapter adapter;
  private LabStateBar stateBar;
  private ChatBar chatBar;
  private NewMessageBadge newMessageBadge;
  private TimeDividerHelper messageGrouper;
  /**
   * Cards added while the list was scrolled up. The badge counts from the first of them to the end
   * of the adapter. They are cleared when the badge is tapped or when the list is found at the
   * bottom.
   */
  private ArrayList<ChatListItem> pendingItems;
  /**
   * A height loss of more than 80dp in onSizeChanged is taken as the soft keyboard opening.
   */
  private final int keyboardHeightThreshold;
  /**
   * Ids of messages already placed by filterNewMessages. It is seeded with 0, so a model whose id
   * is 0 is always filtered out there.
   */
  private List<Long> knownMessageIds;
  /**
   * Paging cursor shared by the server and database history paths. 0 means unset. After it is
   * first set it only moves down through Math.min.
   */
  private long oldestCreatedAt = 0;
  private ActionSheet moreMenu;
  private boolean firstScroll = true;
  /**
   * True when the last item is in view. It is set by the scroll listener and by onSizeChanged, and
   * it decides whether a new message scrolls into view or goes onto the badge.
   */
  private boolean atBottom;
  private boolean scrolledToBottom;
  private boolean keyboardShown = false;
  private ChatListItem lastSelectedItem;
  private boolean unusedFlag = true;
  /**
   * Timestamp of the newest history request. A response whose own timestamp differs from it is
   * dropped.
   */
  private long historyRequestId = 0L;
  private boolean blocked = false;
  private int smallMargin;
  private int largeMargin;
  private int mediumMargin;
  private int tinyMargin;

  /**
   * The most recent local upload model. uploadImage already placed its card, so onItemAdded skips
   * this model when the provider reports it back.
   */
  private WaLabChatModel pendingImageModel;
  /**
   * A single "new_line" header card kept at the top of the list. Its text is reset to the
   * formatted time of the oldest loaded item, and the indexOf checks keep it from being added
   * twice.
   */
  private ChatListItem newLineItem;
  private final LinearLayoutManager layoutManager;
  /**
   * Drives the slow nudge toward the end of the list after a jump to the bottom. It is cancelled
   * on any touch down.
   */
  private ValueAnimator scrollAnimator;
  private ChatRoomCard provider;
  private ChatListCallback listCallback;

  private ChatViewCallback chatViewCallbackField;
  private EventBus.Listener stateListener;

  /**
   * Wires up every child view and its listeners, then fills the list from the cache or starts a
   * server load, and finally sets the title action that matches the room type.
   */
  public ChatView(@NonNull Context context, WaTalkModel model) {
    super(context);
    int count = model.mUnReadNum;
    this.knownMessageIds = new ArrayList<>();
    // With 0 in the set, filterNewMessages drops any model carrying id 0.
    this.knownMessageIds.add(Long.valueOf(0L));
    this.setBackgroundColor(ViewUtils.getColor(R.color.chat_background));

    this.messageGrouper = new TimeDividerHelper();

    ChatCardData line = new ChatCardData();
    line.type = "new_line";
    newLineItem = new ChatListItem(line);

    smallMargin = ViewUtils.dp2px(6);
    largeMargin = ViewUtils.dp2px(32);
    mediumMargin = ViewUtils.dp2px(16);
    tinyMargin = ViewUtils.dp2px(4);

    this.keyboardHeightThreshold = ViewUtils.dp2px(80);
    this.pendingItems = new ArrayList<>();
    this.titleBar = new ChatTitleBar(context, model.mType);
    this.titleBar.setTitle(model.mName);
    // For type 3 this opens the profile of the first member who is not the current user. For type
    // 5 it reads the "group" key of the extra JSON and enters that group. Other types, and empty
    // extra data, do nothing. Bad JSON is logged, not thrown.
    this.titleBar.setButtonAction(new DelayedTask() {
      @Override
      public void execute() {
        try {
          if (model.mType == 3) {
            // The field is read here while the constructor only assigns it further down. This is
            // fine because the action runs only on a tap, after construction is done.
            JSONArray members = new JSONArray(ChatView.this.talkModel.mMembers);
            for (int index = 0; index < members.length(); ++index) {
              int memberId = members.getInt(index);
              if (memberId != UserManager.getInstance().getUid()) {
                FriendApi.openProfile(ChatView.this.getContext(), memberId);
                return;
              }
            }
          } else {
            if (model.mType != 5) {
              return;
            }

            if (StringUtils.isEmpty(model.mExtraData)) {
              return;
            }

            JSONObject extra = new JSONObject(model.mExtraData);
            String data = extra.optString("group");
            if (StringUtils.isEmpty(data)) return;
            FansGroupManager.getInstance().enterGroupById(ChatView.this.getContext(), data);
          }
        } catch (Exception e) {
          e.printStackTrace();
          Logger.log("lin:" + e.getLocalizedMessage());
        }
      }
    });
    this.addView(this.titleBar);
    // Events raised by list cards. Type 6 drops a card from pendingItems so the badge stops
    // counting it.
    this.listCallback = new ChatListCallback() {
      @Override
      public void onEvent(int type, Object target) {
        switch (type) {
          case 6:
            ChatView.this.pendingItems.remove(target);
            break;
          case 7:
            if (target == ChatView.this.lastSelectedItem) {
              boolean isBottom = ChatView.this.scrolledToBottom;
            }
            break;
          case 14:
            // A failed upload card was tapped: its picture is uploaded again from the phone.
            ChatListItem item = (ChatListItem) target;
            // The card's current adapter position is passed on, and it only ends up in log lines.
            ChatView.this.uploadImageItem(new ImageCardData(item.getData()).getUrl(), adapter.indexOf(item), item);
            break;
          default:
            break;
        }
      }
    };
    listCallback.labMode = true;

    this.chatListView = new WaLabChatListView(context, this.listCallback);
    this.pullRefreshView = new WaPullRecycleView(context, this.chatListView);
    // Pulling down loads the next older page with initialLoad false, so an empty result shows the
    // no-more-messages toast.
    this.pullRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        ChatView.this.loadMessages(false);
      }
    });
    this.chatListView.setBackgroundColor(this.getResources().getColor(R.color.stream_background));
    ChatFooterView footerView = new ChatFooterView(context);
    this.chatListView.setFooterView(footerView);
    // The list must use a LinearLayoutManager for this cast and for the position lookups in
    // onScrolled.
    this.layoutManager = (LinearLayoutManager) this.chatListView.getLayoutManager();
    this.chatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView pullToRefreshRecycleView, int state) {
        super.onScrollStateChanged(pullToRefreshRecycleView, state);
      }

      @Override
      public void onScrolled(RecyclerView pullToRefreshRecycleView, int dx, int dy) {
        // atBottom turns true when the last visible item's bottom is at or above the list's bottom
        // and the list either can't scroll further down or the keyboard is up. Failing that, the
        // first scroll event also counts as at-bottom, and only that fallback clears firstScroll.
        int lastCompletelyPosition = ChatView.this.layoutManager.findLastVisibleItemPosition();
        View lastItem = ChatView.this.layoutManager.findViewByPosition(lastCompletelyPosition);
        ChatView.this.atBottom = false;
        if (lastItem != null) {
          if (lastItem.getBottom() - pullToRefreshRecycleView.getBottom() <= 0 && (!pullToRefreshRecycleView.canScrollVertically(1) || ChatView.this.keyboardShown)) {
            ChatView.this.atBottom = true;
          } else if (ChatView.this.firstScroll) {
            ChatView.this.atBottom = true;
            ChatView.this.firstScroll = false;
          }
        }

        // Runs on every scroll, so the badge is cleared once nothing is pending, or recounted
        // otherwise.
        if (ChatView.this.pendingItems.isEmpty()) {
          ChatView.this.newMessageBadge.setCount(0);
        } else {
          ChatView.this.updateNewMessageBadge();
        }
      }
    });
    this.chatListView.setOnAvatarClickListener(new DataCallback<String>() {
      @Override
      public void onData(String s) {
        if (StringUtils.isEmpty(s)) {
          return;
        }

        // Only ids shaped like "userbot_<uid>" open a profile. For example, "userbot_42" opens
        // user 42, and any other prefix is ignored.
        if (s.startsWith("userbot_")) {
          int uid = Integer.parseInt(s.substring("userbot_".length()));
          FriendApi.openProfile(context, uid);
        }
      }
    });

    this.adapter = this.chatListView.getAdapter();
    this.addView(this.pullRefreshView);
    this.stateBar = new LabStateBar(this.getContext());
    this.stateBar.setVisibility(View.GONE);
    this.addView(this.stateBar);

    this.chatBar = new ChatBar(context, 3);
    this.chatBar.setVoiceContainer(this);
    this.chatBar.setVoiceVisible(true);
    this.chatBar.setFrom(this);
    // Builds a pending "request" model and sends the text as a JSON message stamped with that
    // model's create time. It then adds the model to the provider, reports the text as state, and
    // re-enters the room 500ms later. A JSONException skips the send, but the model is still
    // added.
    this.chatBar.setChatBarInterface(new DialogChatInterface() {
      @Override
      public void sendWithText(WaChatModel chatModel) {

        WaLabChatModel pendingModel = new WaLabChatModel();
        pendingModel.mType = "request";
        pendingModel.mData = chatModel.text;
        pendingModel.mRoom = talkModel.mRoomId;
        pendingModel.mSummary = chatModel.text;
        pendingModel.mFrom = "userbot_" + UserManager.getInstance().getUid();

        WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
        // Message id 0 marks the model as having no server id, so isSameMessage never matches this
        // local copy during syncHistoryStates.
        stateModel.setMsgId(0);
        pendingModel.mStateModel = stateModel;
        pendingModel.mState = stateModel.toString();

        JSONObject object = new JSONObject();
        try {
          int uid = UserManager.getInstance().getUid();
          object.put("uid", uid);
          object.put("room", talkModel.mRoomId);

          JSONObject content = new JSONObject();
          content.put("data", chatModel.text);
          content.put("from", "userbot_" + uid);
          object.put("content", content);
          object.put("time", pendingModel.mCreateTime);

          LabManager.getInstance().trackPending(pendingModel, -1);
          LabManager.getInstance().sendJson("message", object);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        talkModel.getProvider().addItem((Object) pendingModel);

        LabManager.getInstance().sendText("state", chatModel.text);

        AppController.getInstance().postDelayed(new DelayedTask() {
          @Override
          public void execute() {
            LabManager.getInstance().enterRoom();
          }
        }, 500);
      }

      @Override
      public void sendWithTip(Object tip) {
      }

      @Override
      public boolean onImageSelectClicked() {
        return false;
      }
    });
    this.chatBar.setOnTextChangedListener(new ChatBar.TextChangedListener() {
      @Override
      public void onTextChanged(CharSequence s) {
      }
    });
    this.chatBar.setOnChatBarOperationListener(new ChatBar.OperationListener() {
      @Override
      public void onSelectImage() {
        Intent i = new Intent(ChatView.this.getContext(), WaPictureSelectActivity.class);
        // The result comes back through messageEventBack as a MessageEvent of this
        // type. The context must be an Activity.
        i.putExtra("type", WaPictureSelectActivity.REQUEST_CHAT_IMAGE);
        ((Activity) ChatView.this.getContext()).startActivityForResult(i, WaPictureSelectActivity.REQUEST_CHAT_IMAGE);
      }
    });
    // The string from the chat bar goes straight to sendImage, which sends it as the picture's
    // data without uploading it.
    this.chatBar.setOnSendImageListener(new ResultCallback<String>() {
      @Override
      public void onResult(Exception exception, String s) {
        Logger.log("lin: in private room, send image:" + s);

        ChatView.this.sendImage(s);
      }
    });
    this.chatBar.setOnSendAudioListener(new ResultCallback<AudioCardData>() {
      @Override
      public void onResult(Exception exception, AudioCardData audioData) {
        Logger.log("alex: in private room, send audio:" + audioData.path);

        ChatView.this.sendAudio(audioData);
      }
    });
    this.chatBar.setAutoHideInput(false);
    this.chatBar.setHasUpImage(true);
    this.chatBar.setShowExtraPanel(true);
    this.chatBar.setHint("聊点什么呢？");

    this.addView(this.chatBar);
    this.newMessageBadge = new NewMessageBadge(context);
    // Tapping the badge forgets the pending cards, jumps to the end and runs the nudge animation.
    this.newMessageBadge.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ChatView.this.pendingItems.clear();
        ChatView.this.scrollToBottomAndAnimate();
      }
    });
    this.newMessageBadge.setCount(0);
    this.addView(this.newMessageBadge);

    this.talkModel = model;
    // The same registration is repeated in onAttachedToWindow, so the view takes the room back
    // whenever it is attached again.
    this.talkModel.setTalkMessageModelChangedListener(this);

    // The provider must be a ChatRoomCard. Its cached messages seed the list before any network
    // call.
    this.provider = (ChatRoomCard) this.talkModel.getProvider();
    ArrayList<WaLabChatModel> chatModels = this.provider.getCachedMessages();

    // loadInitialItems already put any new cached cards into the adapter. If it produced none, the
    // spinner shows and the first server page is loaded with initialLoad true.
    List<ChatListItem> initialItems = loadInitialItems(chatModels);
    if (initialItems == null || initialItems.isEmpty()) {
      this.pullRefreshView.setRefreshing(true);
      loadMessages(true);
    } else {
      handlePrizeNotice();
    }

    // Posted so the jump to the end runs after the first layout, when the adapter size matches
    // what is on screen.
    this.post(new Runnable() {
      @Override
      public void run() {
        ChatView.this.chatListView.scrollToPosition(adapter.size());
        ChatView.this.scrolledToBottom = true;
      }
    });

    this.chatViewCallbackField = new ChatViewCallback();

    // Heard while the page is attached.
    this.stateListener = new EventBus.Listener() {
      @Override
      public void onEvent(Object... args) {
        try {
          JSONObject respond = (JSONObject) args[0];
          String room = respond.optString("room");
          if (!talkModel.mRoomId.equals(room)) {
            return;
          }
          String action = LabStateFormatter.describeAction(respond.optString("from_nickname", ""), respond.optString("state", ""), respond.optString("data", ""));

          Logger.log("lin", "on state:" + args.toString());

          AppController.getInstance().runOnUiThread(new DelayedTask() {
            @Override
            public void execute() {
              ChatView.this.stateBar.showState(action);
            }
          });
        } catch (Exception e) {
        }
      }
    };

    // Over 2 seconds the animated value climbs to 500. While it is above smallMargin, each frame
    // scrolls by smallMargin pixels. At the final value, if the list still isn't at the bottom, it
    // jumps to the end.
    this.scrollAnimator = ValueAnimator.ofInt(500);
    this.scrollAnimator.setDuration(2000L);
    this.scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        if (value > ChatView.this.smallMargin) {
          ChatView.this.chatListView.scrollBy(0, ChatView.this.smallMargin);
        }
        if (value == 500 && !ChatView.this.atBottom) {
          ChatView.this.chatListView.scrollToPosition(adapter.size());
        }
      }
    });

    // Type 3 rooms get a more menu. Type 5 rooms get a members page, whose join or leave results
    // rewrite the member data, after which the button's visibility is set.
    if (model.mType == 3) {
      titleBar.setActionDrawable(R.drawable.ic_chat_title_more);
      titleBar.setAction(new DelayedTask() {
        @Override
        public void execute() {
          showMoreMenu();
        }
      });
    } else if (model.mType == 5) {
      titleBar.setActionDrawable(R.drawable.ic_chat_title_members);
      titleBar.setAction(new DelayedTask() {
        @Override
        public void execute() {
          MembersListPage page = new MembersListPage(getContext(), model.mRoomId, new BiCallback<List<WaUserInfoModel>, Boolean>() {
            @Override
            public void onResult(List<WaUserInfoModel> userInfoModels, Boolean aBoolean) {
              // An empty result leaves the member data untouched.
              if (userInfoModels.isEmpty()) {
                return;
              }

              updateMembers(userInfoModels, aBoolean.booleanValue());
            }
          });

          AppController.getInstance().pushPage(page);
        }
      });

      updateActionButton();
    }
  }

  /**
   * Rebuilds the host and member lists from a single list whose head is the host, applies the
   * joins or leaves, then splits the list back. Example: host "7" with members [8,9]. If 10 joins,
   * the list is [7,8,9,10], the host stays "7" and members become [8,9,10]. If 7 leaves instead,
   * the list is [8,9], the host becomes "8" and members become [9].
   */
  private void updateMembers(List<WaUserInfoModel> userInfos, boolean join) {
    try {
      JSONArray membersArray = new JSONArray(talkModel.mMembers);
      ArrayList<Integer> memberList = new ArrayList<>();
      memberList.add(Integer.valueOf(talkModel.mHost));

      for (int index = 0; index < membersArray.length(); ++index) {
        memberList.add(membersArray.getInt(index));
      }

      JSONArray avatarArray = new JSONArray(talkModel.mAvatar);
      ArrayList<String> avatarList = new ArrayList<>();

      for (int index = 0; index < avatarArray.length(); ++index) {
        avatarList.add(avatarArray.getString(index));
      }

      for (int index = 0; index < userInfos.size(); ++index) {
        WaUserInfoModel model = userInfos.get(index);
        if (join) {
          if (!memberList.contains(model.getUserId())) {
            memberList.add(model.getUserId());
          }

          // The avatar list holds at most 4 entries, and an avatar already present is not added
          // again.
          if (avatarList.size() < 4 && !avatarList.contains(model.getAvatar())) {
            avatarList.add(model.getAvatar());
          }
        } else {
          // When the current user leaves, mJoined is cleared so updateActionButton can hide the
          // action button.
          if (model.getUserId() == AppPrefs.getUid()) {
            talkModel.mJoined = false;
          }

          // Integer.valueOf makes remove drop the element by value rather than treat the id as an
          // index.
          memberList.remove(Integer.valueOf(model.getUserId()));
          avatarList.remove(model.getAvatar());
        }
      }

      // The first remaining member becomes the host and is stored back as a string.
      talkModel.mHost = "" + memberList.remove(0);

      JSONArray newMembers = new JSONArray();
      for (int index = 0; index < memberList.size(); ++index) {
        newMembers.put(memberList.get(index));
      }

      JSONArray newAvatar = new JSONArray();
      for (int index = 0; index < avatarList.size(); ++index) {
        newAvatar.put(avatarList.get(index));
      }

      talkModel.mAvatar = newAvatar.toString();
      talkModel.mMembers = newMembers.toString();
      // The model is notified before the UI-thread refresh of the action button.
      talkModel.changeModel();
      AppController.getInstance().runOnUiThread(new DelayedTask() {
        @Override
        public void execute() {
          updateActionButton();
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Marks the room as joined when the current user is the host or listed among the members. It
   * never clears mJoined itself, so only updateMembers turns it off. The action button is shown
   * only when joined.
   */
  private void updateActionButton() {
    try {
      if (Integer.valueOf(talkModel.mHost) == AppPrefs.getUid()) {
        talkModel.mJoined = true;
      }
      JSONArray membersArray = new JSONArray(talkModel.mMembers);

      for (int index = 0; index < membersArray.length(); ++index) {
        int uid = membersArray.getInt(index);
        if (uid == AppPrefs.getUid()) {
          talkModel.mJoined = true;
          break;
        }
      }

      if (!talkModel.mJoined) {
        titleBar.getActionButton().setVisibility(GONE);
      } else {
        titleBar.getActionButton().setVisibility(VISIBLE);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The audio JSON goes out first, stamped with the current time. Then a right-aligned local model
   * is built whose data wraps the audio with the sender id, tracked as pending and added to the
   * provider, and the list jumps to the end.
   */
  private void sendAudio(AudioCardData audioData) {
    WaLabChatModel model = new WaLabChatModel();
    model.mType = "audio";
    WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
    stateModel.setGravityRight(true);
    stateModel.setFrom(UserManager.getInstance().getUid() + "");

    model.mStateModel = stateModel;
    model.mState = stateModel.toString();
    model.mRoom = this.talkModel.mRoomId;
    model.mFrom = "userbot_" + UserManager.getInstance().getUid();
    model.mSummary = "[语音]";

    sendAudioMessage(audioData, System.currentTimeMillis());

    model.mData = ChatDataUtils.wrapWithSender(audioData.toString(), UserManager.getInstance().getUid() + "");

    ArrayList<WaLabChatModel> pendingArray = new ArrayList<>();
    pendingArray.add(model);

    LabManager.getInstance().trackPending(model, -1);

    List<ChatListItem> newItems = toChatItems(pendingArray);
    if (newItems.size() == 0) {
      return;
    }

    provider.addItem((Object) model);

    chatListView.scrollToPosition(adapter.size());
  }

  /**
   * Sends the string as picture data at once, then adds a matching right-aligned local image model
   * to the provider. It is used by the chat bar and by handlePrizeNotice.
   */
  private void sendImage(String data) {
    sendPicMessage(data, System.currentTimeMillis());
    WaLabChatModel model = new WaLabChatModel();
    model.mType = "image";
    WaBasicCardStateModel stateModel = new WaBasicCardStateModel();
    stateModel.setGravityRight(true);
    stateModel.setFrom(UserManager.getInstance().getUid() + "");

    model.mStateModel = stateModel;
    model.mState = stateModel.toString();
    model.mRoom = this.talkModel.mRoomId;
    model.mFrom = "userbot_" + UserManager.getInstance().getUid();
    model.mSummary = "[图片]";

    // The card data is built on top of the new model's data and only gains the URL before being
    // wrapped with the sender id.
    ImageCardData imageData = new ImageCardData(model.mData);
    imageData.setUrl(data);
    model.mData = ChatDataUtils.wrapWithSender(imageData.toString(), UserManager.getInstance().getUid() + "");

    ArrayList<WaLabChatModel> pendingArray = new ArrayList<>();
    pendingArray.add(model);

    LabManager.getInstance().trackPending(model, -1);

    List<ChatListItem> newItems = toChatItems(pendingArray);
    if (newItems.size() == 0) {
      return;
    }

    provider.addItem((Object) model);

    chatListView.scrollToPosition(adapter.size());
  }

  /**
   * Sends a fixed text message on behalf of a fixed user id. Its data is an MD5 hash from
   * WaCrypto. It runs 3 seconds after the prize image.
   */
  private void sendPrizeTip() {
    JSONObject message = new JSONObject();
    try {
      message.put("uid", 101357);
      message.put("room", talkModel.mRoomId);

      JSONObject content = new JSONObject();
      content.put("data", WaCrypto.toMd5("兑换奖品"));
      content.put("from", "userbot_101357");
      message.put("content", content);
      message.put("type", "text");
      message.put("time", System.currentTimeMillis());

      Logger.log("yyy", message.toString());
      LabManager.getInstance().sendJson("message", message);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBlockStateChanged(boolean on) {
    // Kept only so showMoreMenu can label its first item and pass the current state on.
    this.blocked = on;
  }

  /**
   * Lists a block or unblock item, depending on the stored flag, and a delete-history item. Item 0
   * passes the current blocked flag and peer id to the user manager. Item 1 deletes the history
   * and closes the page when that finishes.
   */
  private void showMoreMenu() {
    EventTracker.getInstance().track(getContext(), "msg_more");
    List<String> items = new ArrayList<>();
    if (this.blocked) {
      items.add("取消拉黑");
    } else {
      items.add("拉黑");
    }
    items.add("删除聊天记录");
    final int peerId = talkModel.getOtherUserId();

    moreMenu = new ActionSheet.ListDialogBuilder().setItems(items).setCancelable(true).setListener(new ActionSheet.ListDialogListener() {
      @Override
      public void onItemClick(String title, int index, int icon) {
        if (index == 0) {
          if (!ChatView.this.blocked) {
            EventTracker.getInstance().track(getContext(), "msg_more_maskbtn");
          }
          UserManager.getInstance().setUserBlocked(ChatView.this.blocked, peerId);
        } else if (index == 1) {
          TalkManager.getInstance().deleteHistory(ChatView.this.talkModel, new DataCallback<String>() {
            @Override
            public void onData(String o) {
              AppController.getInstance().closePage();
            }
          });
        }

        // Every item click also records the cancel event and dismisses the sheet.
        if (ChatView.this.moreMenu != null) {
          EventTracker.getInstance().track(getContext(), "msg_more_cancel");
          ChatView.this.moreMenu.dismiss();
        }
      }
    }).build(getContext());

    moreMenu.show();

    moreMenu.getContentView().setOnCancelListener(new ActionSheetContentView.OnCancelListener() {
      @Override
      public void onCancel() {
        if (ChatView.this.moreMenu != null) {
          ChatView.this.moreMenu.dismiss();
        }
      }
    });
  }

  public ChatViewCallback getChatViewCallback() {
    return chatViewCallbackField;
  }

  /**
   * Handles the picture picker result. A path starting with "http" is uploaded as is. A local GIF
   * is uploaded without change. Any other local file, including one that can't be opened, is
   * compressed into the cache directory and the compressed file is uploaded. A compression error
   * leads to no upload.
   */
  @Override
  public void messageEventBack(Object o) {
    if (o instanceof MessageEvent) {
      MessageEvent event = (MessageEvent) o;
      if (event.type == WaPictureSelectActivity.REQUEST_CHAT_IMAGE) {
        final String camera = event.path;
        if (camera.startsWith("http")) {
          uploadImage(camera);
          return;
        }
        File cameraFile = new File(camera);
        boolean sizeLimitation = false;
        if (cameraFile.exists()) {
          // Leaving this block early keeps the flag false, so a file that can't be opened goes
          // down the compression path.
          readCheck:
          {
            try {
              InputStream is;
              try {
                is = new FileInputStream(cameraFile);
                sizeLimitation = ImageRequestManager.isGif(is);
              } catch (FileNotFoundException notFound) {
                break readCheck;
              }

              try {
                is.close();
              } catch (FileNotFoundException closeError) {
              }
            } catch (IOException ioError) {
              ioError.printStackTrace();
            }
          }
        }

        if (sizeLimitation) {
          uploadImage(camera);
        } else {
          // compress the picture before uploading it
          ImageCompressBuilder.with(getContext())
                  .load(event.path).setTargetDir(AppPaths.getCacheDir()).setCallback(new CompressCallback() {
            @Override
            public void onSuccess(File file, int width, int height) {
              uploadImage(file.getAbsolutePath());
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(Throwable error) {
            }
          }).launch();
        }
      }
    }
  }

  /**
   * Adds a local "request_upload_image" card that holds the file path and starts its upload
   * through appendMessages. The model is then stored as pendingImageModel so the provider's echo
   * through onItemAdded doesn't add a second card.
   */
  private void uploadImage(final String image) {
    AppController.getInstance().dismissPopups();
    newMessageBadge.setCount(0);

    WaLabChatModel model = new WaLabChatModel();
    model.mType = "request_upload_image";
    model.mStateModel = new WaBasicCardStateModel();
    model.mState = model.mStateModel.toString();
    model.mRoom = talkModel.mRoomId;
    model.mSummary = "[图片]";
    model.mFrom = "userbot_" + UserManager.getInstance().getUid();

    ImageCardData imageData = new ImageCardData(model.mData);
    imageData.setLocalPath(image);
    model.mData = imageData.toString();

    ArrayList<WaLabChatModel> pendingArray = new ArrayList<>();
    pendingArray.add(model);

    LabManager.getInstance().trackPending(model, -1);

    // The position passed on is the adapter size before the card is added.
    appendMessages(pendingArray, true, image, adapter.size());

    this.pendingImageModel = model;

    provider.addItem((Object) model);

    chatListView.scrollToPosition(adapter.size());
  }

  /**
   * Appends the cards, smooth-scrolls just past the last one, and 200ms later starts the upload
   * for the first card, which is the message card itself.
   */
  public void appendMessages(final List<WaLabChatModel> items, boolean pending, final String image, final int position) {
    final List<ChatListItem> newItems = toChatItems(items);
    if (newItems.size() == 0) {
      return;
    }

    this.adapter.addAll(newItems);

    int index = this.adapter.indexOf(newItems.get(newItems.size() - 1));
    this.chatListView.smoothScrollToPosition(index + 1);

    postDelayed(new DelayedTask() {
      @Override
      public void execute() {
        sendUploadedImage(image, position, newItems.get(0));
      }
    }, 200);
  }

  /**
   * Returns null or empty input unchanged. Otherwise it keeps only items whose id was not seen
   * before and records each kept id, so repeats within one batch are dropped too. Example: with
   * known ids [0,5] and a batch with ids [5,6,6], only the first 6 is kept.
   */
  public ArrayList<WaLabChatModel> filterNewMessages(ArrayList<WaLabChatModel> items) {
    if (items == null || items.isEmpty()) {
      return items;
    }

    ArrayList<WaLabChatModel> results = new ArrayList<>();
    for (WaLabChatModel item : items) {
      if (!this.knownMessageIds.contains(item.mMessageId)) {
        results.add(item);
        this.knownMessageIds.add(item.mMessageId);
      }
    }

    return results;
  }

  private void sendUploadedImage(final String image, int index, ChatListItem chatItem) {

    uploadImageItem(image, index, chatItem);
  }

  /**
   * A remote URL is sent at once with the card's time. A local file is queued for upload while the
   * card's binding tracks progress: 0 at start, each reported value, then 100 with the URL on
   * success, or -1 on failure, which marks the card as failed so a tap raises event 14 and comes
   * back here.
   */
  public void uploadImageItem(final String image, final int index, final ChatListItem chatItem) {
    if (image.startsWith("http")) {
      sendPicMessage(image, chatItem.getTime());
    } else {

      if (chatItem.mDataModel != null) {
        ((ImageUploadBinding) chatItem.mDataModel).setProgress(0);
      }

      ImageUploader.getInstance().enqueueImageUpload(image, new ImageUploader.UploadProgressCallback() {
        @Override
        public void onProgress(double progress, String key) {
          Logger2.log("yyy", index + "     " + image + "   --->waBasicCardData.progress :" + progress);

          if (chatItem.mDataModel != null) {
            Logger2.log("yyy", "" + index + "     " + image + "waBasicCardData.mBindObject != null   --->waBasicCardData.progress :" + progress);
            ((ImageUploadBinding) chatItem.mDataModel).setProgress((int) progress);
          }
        }

        @Override
        public void onSuccess(String url) {
          if (chatItem.mDataModel != null) {
            // The model's data is rewritten with the uploaded URL. It is stored to the database
            // only when it has a row id, because -1 means it was never saved.
            ImageCardData imageModel = new ImageCardData(chatItem.getData());
            imageModel.setUrl(url);
            WaLabChatModel chatModel = (WaLabChatModel) chatItem.getModel();
            chatModel.mData = imageModel.toString();

            if (chatModel.getDbId() != -1L) {
              WaLabChatModel.update(chatModel);
            }
            ((ImageUploadBinding) chatItem.mDataModel).setProgress(100);
            ((ImageUploadBinding) chatItem.mDataModel).setImageUrl(url);
          }

          // An empty URL still leaves the card at 100 but sends no message.
          if (url == null || "".equals(url)) {
            return;
          }
          sendPicMessage(url, chatItem.getTime());
        }

        @Override
        public void onFailure() {
          Logger2.log("yyy", "" + index + "     " + image + "   --->uploadFail() :");
          if (chatItem.mDataModel != null) {
            Logger2.log("yyy", "" + index + "     " + image + "  waBasicCardData.mBindObject != null --->waBasicCardData.uploadFail :");

            ((ImageUploadBinding) chatItem.mDataModel).setProgress(-1);
          }
        }
      });
    }
  }

  /**
   * Message shape shared with the other senders: uid, room, content holding data and a "userbot_"
   * sender, a type, and the given time. If building the JSON fails, nothing is sent.
   */
  private void sendPicMessage(String image, long time) {
    JSONObject message = new JSONObject();
    try {
      int uid = UserManager.getInstance().getUid();
      message.put("uid", uid);
      message.put("room", talkModel.mRoomId);

      JSONObject content = new JSONObject();
      content.put("data", image);
      content.put("from", "userbot_" + uid);
      message.put("content", content);
      message.put("type", "pic");
      message.put("time", time);

      Logger.log("yyy", message.toString());
      LabManager.getInstance().sendJson("message", message);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void sendAudioMessage(AudioCardData audio, long time) {
    JSONObject message = new JSONObject();
    try {
      int uid = UserManager.getInstance().getUid();
      message.put("uid", uid);
      message.put("room", talkModel.mRoomId);

      JSONObject content = new JSONObject();
      JSONObject data = new JSONObject();
      content.put("data", audio.toString());
      content.put("from", "userbot_" + uid);
      message.put("content", content);
      message.put("type", "audio");
      message.put("time", time);

      Logger.log("yyy", message.toString());
      LabManager.getInstance().sendJson("message", message);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Each model gives its own card, tagged with the talk model, followed by one card per comment in
   * its data. Example: data {"comments":["a","b"]} gives 3 cards.
   */
  public List<ChatListItem> toChatItems(List<WaLabChatModel> items) {
    List<ChatListItem> result = new ArrayList<>();
    for (WaLabChatModel model : items) {
      ChatListItem item = new ChatListItem(model);
      item.mTag = this.talkModel;
      result.add(item);
      List<ChatListItem> comments = buildCommentItems(model);
      if (!comments.isEmpty()) {
        result.addAll(comments);
      }
    }
    return result;
  }

  /**
   * Data that isn't JSON, or has no valid "comments" array, gives no extra cards. Each comment
   * string becomes an expanded "request" card.
   */
  private List<ChatListItem> buildCommentItems(WaLabChatModel message) {
    ArrayList<ChatListItem> items = new ArrayList<>();
    String data = message.mData;
    if (!JsonUtil.isJson(data)) {
      return items;
    }
    try {
      JSONArray comments = new JSONObject(data).getJSONArray("comments");
      for (int index = 0; index < comments.length(); index++) {
        String text = comments.getString(index);
        ChatCardData r = new ChatCardData();
        r.data = text;
        r.type = "request";
        ChatListItem item = new ChatListItem(r);
        item.mExpanded = true;
        items.add(item);
      }
    } catch (JSONException e) {
      return items;
    }

    return items;
  }

  /**
   * Replaces the whole list on the UI thread with the provider's items. Null or empty input leaves
   * the list as it is. Clearing also removes the header card, and the new cards get no time
   * dividers.
   */
  @Override
  public void onItemsLoaded(final ArrayList<WaLabChatModel> items) {
    if (items == null || items.isEmpty()) {
      return;
    }
    AppController.getInstance().runOnUiThread(new DelayedTask() {
      @Override
      public void execute() {
        adapter.clear();
        List<ChatListItem> chatItems = toChatItems(items);
        adapter.addAll(chatItems);
        handlePrizeNotice();
      }
    });
  }

  /**
   * Acts only when the extra JSON carries the fixed uid. It clears the JSON first, so a later call
   * doesn't resend, then sends its "url" as an image and the tip 3 seconds later.
   */
  private void handlePrizeNotice() {
    JSONObject json = TalkManager.getInstance().getExtraJson();
    if (json != null) {
      int uid = json.optInt("uid");
      String url = json.optString("url");

      if (uid == 101357) {
        TalkManager.getInstance().setExtraJson(null);
        sendImage(url);

        AppController.getInstance().postDelayed(new DelayedTask() {
          @Override
          public void execute() {
            sendPrizeTip();
          }
        }, 3000);
      }
    }
  }

  /**
   * Items arrive from the provider and are added on the UI thread. At the bottom the list follows
   * the new card; otherwise the card is queued on the badge. The local upload model is skipped
   * because its card already exists.
   */
  @Override
  public void onItemAdded(final WaLabChatModel item) {
    if (item == null) {
      return;
    }

    if (this.pendingImageModel == item) {
      return;
    }

    AppController.getInstance().runOnUiThread(new DelayedTask() {
      @Override
      public void execute() {
        ChatListItem chatItem = new ChatListItem(item);
        adapter.add(chatItem);
        if (ChatView.this.atBottom) {
          ChatView.this.scrollToBottomAndAnimate();
        } else {
          ChatView.this.pendingItems.add(chatItem);
          ChatView.this.updateNewMessageBadge();
        }
      }
    });
  }

  /**
   * Tries the server first. A null result falls back to the database. An empty result stops the
   * spinner and either shows the no-more toast when paging or checks the prize notice on the
   * initial load. Otherwise the items are sorted, de-duplicated, grouped with time dividers,
   * shown, and their states synced into the database.
   */
  private void loadMessages(final boolean initialLoad) {
    queryHistory(new DataCallback<ArrayList<WaLabChatModel>>() {
      @Override
      public void onData(ArrayList<WaLabChatModel> items) {
        if (items == null) {
          loadHistoryFromDb(initialLoad);
        } else {
          pullRefreshView.setRefreshing(false);
          if (items.isEmpty()) {
            if (!initialLoad) {
              AppController.getInstance().showToast("已经没有更多消息了");
            }
            if (initialLoad) {
              handlePrizeNotice();
            }
            return;
          }

          ArrayList<ChatListItem> itemList = new ArrayList<>();
          LabManager.sortByCreateTime(items);
          ArrayList<WaLabChatModel> newItems = filterNewMessages(items);

          for (int index = 0; index < newItems.size(); index++) {
            WaLabChatModel item = newItems.get(index);
            ChatListItem chatItem = new ChatListItem(item);
            chatItem.mTag = talkModel;
            itemList.add(chatItem);
          }

          ArrayList<ChatListItem> outputList = messageGrouper.groupHistory(itemList);
          showLoadedItems(outputList, initialLoad);
          syncHistoryStates(newItems);
        }
      }
    }, System.currentTimeMillis());
  }

  /**
   * Inserts the page directly under the header card, whose text becomes the oldest item's time. It
   * then scrolls to the first card shown before the insert. Example: 10 new cards in front of a
   * header and 20 old cards gives 31 in all, and position 11 is the old first card.
   */
  private void showLoadedItems(ArrayList<ChatListItem> items, boolean scrollToEnd) {
    if (items.isEmpty()) {
      return;
    }

    newLineItem.setText(DateUtils.formatChatTime(items.get(0).getTime()));
    if (this.adapter.indexOf(newLineItem) == -1) {
      this.adapter.add(0, newLineItem);
    }
    this.adapter.addAll(1, items);

    int itemCount = items.size() + 1;
    int index = Math.min(itemCount, this.adapter.size());
    this.chatListView.scrollToPosition(index);

    if (scrollToEnd) {
      handlePrizeNotice();
    }
  }

  /**
   * Database fallback that uses the same cursor, set from the provider's first message or from
   * now. Results come back on the view's thread and lower the cursor. Unlike the server path they
   * skip filterNewMessages and syncHistoryStates. Paging with no rows shows the no-more toast.
   */
  private void loadHistoryFromDb(final boolean initialLoad) {
    if (this.oldestCreatedAt == 0) {
      WaLabChatModel latework = (WaLabChatModel) this.provider.getFirstMessage();
      if (latework == null) {
        this.oldestCreatedAt = System.currentTimeMillis();
      } else {
        this.oldestCreatedAt = latework.mCreateTime;
      }
    }
    WaLabChatModel.queryHistory(this.talkModel.mRoomId, this.oldestCreatedAt, new DataCallback<List>() {
      @Override
      public void onData(final List items) {
        ChatView.this.post(new Runnable() {
          @Override
          public void run() {
            pullRefreshView.setRefreshing(false);
            if ((items == null || items.isEmpty()) && !initialLoad) {
              AppController.getInstance().showToast("已经没有更多消息了");
              return;
            }
            if (items == null) {
              return;
            }

            LabManager.sortByCreateTime(items);
            ArrayList<ChatListItem> results = new ArrayList<>();

            for (int index = 0; index < items.size(); index++) {
              WaLabChatModel item = (WaLabChatModel) items.get(index);
              ChatListItem chatItem = new ChatListItem(item);
              chatItem.mTag = ChatView.this.talkModel;
              results.add(chatItem);
              ChatView.this.oldestCreatedAt = Math.min(ChatView.this.oldestCreatedAt, item.mCreateTime);
            }

            ArrayList<ChatListItem> weeks = ChatView.this.messageGrouper.groupHistory(results);
            showLoadedItems(weeks, initialLoad);
          }
        });
      }
    });
  }

  /**
   * Stamps this request with the given time, so only the newest request's answer reaches the
   * callback. The page starts one below the cursor, so a cursor of 1000 requests from 999. The
   * callback gets null on failure, an empty list when there is no history_list, or the parsed
   * models, while the cursor drops to the smallest created_at seen.
   */
  public void queryHistory(final DataCallback<ArrayList<WaLabChatModel>> callback, final long time) {
    this.historyRequestId = time;
    if (this.oldestCreatedAt == 0) {
      WaLabChatModel latework = (WaLabChatModel) this.provider.getFirstMessage();
      if (latework == null) {
        this.oldestCreatedAt = System.currentTimeMillis();
      } else {
        this.oldestCreatedAt = latework.mCreateTime;
      }
    }

    requestHistoryPage(this.oldestCreatedAt - 1, new DataCallback<JSONObject>() {
      @Override
      public void onData(JSONObject result) {
        // ignore responses of outdated requests
        if (time != ChatView.this.historyRequestId) {
          return;
        }

        if (result == null) {
          callback.onData(null);
          return;
        }

        JSONArray models;
        try {
          models = result.optJSONArray("history_list");
          if (models == null || models.length() == 0) {
            callback.onData(new ArrayList<WaLabChatModel>());
            return;
          }

          ArrayList<WaLabChatModel> items = new ArrayList<>();
          for (int index = 0; index < models.length(); index++) {
            JSONObject object = models.getJSONObject(index);
            oldestCreatedAt = Math.min(oldestCreatedAt, object.optLong("created_at"));
            List<WaLabChatModel> parsedItems = LabManager.parseMessages(object);
            items.addAll(parsedItems);
          }
          callback.onData(items);
        } catch (JSONException e) {
          callback.onData(null);
        }
      }
    });
  }

  /**
   * Posts room, uid, start point and a page size of 10 to one of two endpoints, chosen by whether
   * the room type is 5. A network error, null body, a nonzero or missing err_no, or unparsable
   * JSON gives null. Otherwise the "result" object is returned.
   */
  private void requestHistoryPage(long createdAt, final DataCallback<JSONObject> callback) {
    JSONObject request = new JSONObject();
    try {
      request.put("room", this.talkModel.mRoomId);
      request.put("uid", UserManager.getInstance().getUid());
      request.put("start_created_at", createdAt);
      request.put("limit", 10);

      String url;
      if (this.talkModel.mType == 5) {
        url = "https://chatbot.api.example/arena/room/expert/message/list/by/created_at";
      } else {
        url = "https://chatbot.api.example/arena/room/history/list/by/created_at";
      }

      HttpClient.post(url, request.toString(), new HttpClient.HttpCallback() {
        @Override
        public void onResponse(Exception e, String response) {
          if (e != null || response == null) {
            callback.onData(null);
            return;
          }

          JSONObject result;
          try {
            result = new JSONObject(response);
            if (result.optInt("err_no", -1) != 0) {
              callback.onData(null);
              return;
            }

            JSONObject content = result.getJSONObject("result");
            callback.onData(content);
          } catch (JSONException parseError) {
            callback.onData(null);
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * For each fetched model, the local rows with the same room and create time are looked up. With
   * no match, the model is inserted. Otherwise each row whose state holds the same nonzero message
   * id takes the remote state and is saved.
   */
  private void syncHistoryStates(ArrayList<WaLabChatModel> items) {
    if (items == null) {
      return;
    }

    for (final WaLabChatModel remote : items) {
      WaLabChatModel.queryHistoryByRoomAndTime(remote.mRoom, remote.mCreateTime, new DataCallback<List>() {
        @Override
        public void onData(List matches) {
          if (matches == null) {
            return;
          }

          if (matches.isEmpty()) {
            WaLabChatModel.insertFetchAndKeepTransient(remote);
            return;
          }

          for (Object match : matches) {
            if (match instanceof WaLabChatModel) {
              final WaLabChatModel model = (WaLabChatModel) match;
              if (ChatView.this.isSameMessage(model, remote)) {
                model.mState = remote.mState;
                WaLabChatModel.update(model);
              }
            }
          }
        }
      });
    }
  }

  /**
   * A message id of 0 means the state has none, so two models match only on equal nonzero ids. For
   * example, 12 and 12 match, but 0 and 0 do not.
   */
  private boolean isSameMessage(WaLabChatModel a, WaLabChatModel b) {
    long aid = this.getStateMsgId(a);
    long bid = this.getStateMsgId(b);
    if (aid == 0 || bid == 0) {
      return false;
    }
    return bid == aid;
  }

  private long getStateMsgId(WaLabChatModel model) {
    WaBasicCardStateModel state = JsonMapper.fromJson(WaBasicCardStateModel.class, model.mState);
    return state.getMsgId();
  }

  /**
   * Sorts a copy, so the provider's cached list keeps its order, and registers each id through
   * filterNewMessages. The surviving cards are grouped with dividers and added after the header
   * card. An empty result tells the constructor to load from the server.
   */
  private ArrayList<ChatListItem> loadInitialItems(ArrayList<WaLabChatModel> items) {
    ArrayList<ChatListItem> result = new ArrayList<>();
    if (items == null || items.isEmpty()) {
      return result;
    }

    ArrayList<WaLabChatModel> working_items = new ArrayList<>(items);
    LabManager.sortByCreateTime(working_items);

    for (Iterator<WaLabChatModel> iterator = filterNewMessages(working_items).iterator(); iterator.hasNext(); ) {
      WaLabChatModel item = iterator.next();
      ChatListItem chatItem = new ChatListItem(item);
      chatItem.mTag = talkModel;
      result.add(chatItem);
    }

    if (result.isEmpty()) return result;

    ArrayList<ChatListItem> itemsWithTimeDividers = messageGrouper.groupInitial(result);

    newLineItem.setText(DateUtils.formatChatTime(itemsWithTimeDividers.get(0).getTime()));
    if (this.adapter.indexOf(newLineItem) == -1) {
      this.adapter.add(newLineItem);
    }

    this.adapter.addAll(itemsWithTimeDividers);

    return itemsWithTimeDividers;
  }

  /**
   * The count runs from the first pending card to the end of the adapter. Example: adapter size 30
   * with the first pending card at 27 shows 3. Being at the bottom clears the queue instead.
   */
  private void updateNewMessageBadge() {
    if (pendingItems == null || pendingItems.size() < 1) {
      return;
    }
    if (this.atBottom) {
      pendingItems.clear();
      newMessageBadge.setCount(0);
    } else {
      ChatListItem firstItem = pendingItems.get(0);
      int index = ChatView.this.adapter.indexOf(firstItem);
      newMessageBadge.setCount(adapter.size() - index);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Any touch down stops the nudge animation and is also handed to the chat bar before normal
    // dispatch.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      this.cancelScroll();
      this.chatBar.handleTouch(event);
    }
    return super.dispatchTouchEvent(event);
  }

  private void cancelScroll() {
    this.scrollAnimator.cancel();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A chat of the same room opened while this one slid away listens to the room now.
    if (this.talkModel.getProvider().getListener() == this) {
      this.talkModel.removeTalkMessageChangedListener();
    }
    // Each listener added in onAttachedToWindow is removed here, and any playing media is stopped.
    MessageEventBus.getInstance().unregister(this);
    LabManager.getInstance().removeListener("state", this.stateListener);
    releaseViews(this);

    UserManager.getInstance().removeBlockListener((UserObservers.BlockListener) this);
    UserManager.getInstance().removeStatusListener((UserObservers.ActiveListener) this);
    MediaPlayerManager.getInstance().stop();

  }

  /**
   * Depth-first walk. A ReleasableView is reset and its children are not visited.
   */
  private void releaseViews(View view) {
    if (view instanceof ReleasableView) {
      ((ReleasableView) view).reset();
      return;
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
        releaseViews(((ViewGroup) view).getChildAt(index));
      }
    }
  }

  /**
   * Stops any playing media and registers this view again, taking back the room's message
   * listener. For type 3 rooms, updates to the other user's info rewrite the talk's name and
   * avatar and notify the model.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    MediaPlayerManager.getInstance().stop();

    UserManager.getInstance().addBlockListener((UserObservers.BlockListener) this);
    UserManager.getInstance().addStatusListener((UserObservers.ActiveListener) this);

    MessageEventBus.getInstance().register(this);
    LabManager.getInstance().addListener("state", this.stateListener);
    talkModel.setTalkMessageModelChangedListener(this);

    if (talkModel.mType == 3) {
      UserManager.getInstance().subscribeBotMessages(getContext(), talkModel.getOtherUserId(), this, new UserManager.BotMessageListener() {
        @Override
        public void onMessage(final UserInfo info) {
          talkModel.mName = info.getNickname();
          talkModel.mAvatar = info.getAvatar();
          talkModel.changeModel();
        }
      }, true);
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * The view takes the full given size. The list gets the height left after the title and chat
   * bars. Example: 1920 high, with a 200 title bar and a 150 chat bar, leaves 1570 for the list.
   * The state bar is measured to overlay the list's top.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    this.setMeasuredDimension(parentWidth, parentHeight);
    this.titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
    this.chatBar.measure(widthMeasureSpec, heightMeasureSpec);
    this.newMessageBadge.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    ViewUtils.measure(this.pullRefreshView, parentWidth, parentHeight - this.chatBar.getMeasuredHeight() - this.titleBar.getMeasuredHeight());
    ViewUtils.measure(this.stateBar, parentWidth, MeasureSpec.UNSPECIFIED);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // a large height loss means the soft keyboard was opened
    if (oldh - h > keyboardHeightThreshold) {
      keyboardShown = true;
      LabManager.getInstance().reportState(LabStateFormatter.create("keyboard_show", null));
    } else {
      keyboardShown = false;
      LabManager.getInstance().reportState(LabStateFormatter.create("keyboard_hide", null));
    }

    // The first voice recording overlay child is stretched over the whole view and laid out again
    // for the new size.
    int index = 0;
    while (index < this.getChildCount()) {
      View child = this.getChildAt(index);
      if (child instanceof VoiceRecordOverlay) {
        ViewUtils.measure(child, this.getMeasuredWidth(), this.getMeasuredHeight());
        ViewUtils.layout(child, 0, 0);
        child.postInvalidate();
        break;
      }

      ++index;
    }

    // After any resize the voice recorder is hidden and the list jumps to the end, so it counts as
    // being at the bottom.
    this.chatBar.hideVoiceRecord();
    this.chatListView.scrollToPosition(this.adapter.size());
    this.atBottom = true;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    ViewUtils.layout(this.titleBar, 0, 0);
    int titleTop = this.titleBar.getMeasuredHeight();
    ViewUtils.layout(this.stateBar, 0, titleTop);
    ViewUtils.layout(this.pullRefreshView, 0, titleTop);

    ViewUtils.layout(this.chatBar, 0, this.pullRefreshView.getBottom());
    // The badge sits 32dp in from the right, with its bottom edge on the list's bottom.
    ViewUtils.layout(this.newMessageBadge, this.getMeasuredWidth() - this.newMessageBadge.getMeasuredWidth() - ViewUtils.dp2px(32),
            this.pullRefreshView.getBottom() - this.newMessageBadge.getMeasuredHeight());
  }

  /**
   * Jumps to the end at once, then runs the nudge in case later layout left the list short of the
   * bottom.
   */
  private void scrollToBottomAndAnimate() {
    this.chatListView.scrollToPosition(this.adapter.size());
    this.scrollAnimator.start();
  }

  /**
   * A full-width footer 16dp tall that leaves space below the last message.
   */
  class ChatFooterView extends FrameLayout {
    private int footerHeight = ViewUtils.dp2px(16);

    public ChatFooterView(@NonNull Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.footerHeight);
    }
  }

  /**
   * A title bar with an 80x32dp text button on the right, labelled by room type and hidden in lite
   * mode. Taps that come too quickly are ignored, and so are taps before an action is set.
   */
  class ChatTitleBar extends TitleBar2 {
    private DelayedTask action;
    private TextView actionButton;

    public ChatTitleBar(Context context, int type) {
      super(context);
      actionButton = new TextView(context);
      actionButton.setTextSize(12.0F);
      actionButton.setGravity(Gravity.CENTER);
      actionButton.setTextColor(ViewUtils.getColor(R.color.accent_text));
      actionButton.setBackgroundResource(R.drawable.bg_title_action_button);
      actionButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (JsonUtil.isFastClick()) {
            return;
          }

          if (action != null) {
            action.run();
          }
        }
      });
      this.addView(actionButton);

      if (type == 5) {
        actionButton.setText("进入圈子");
      } else {
        actionButton.setText("TA的主页");
      }

      if (AppController.isLiteMode) {
        actionButton.setVisibility(GONE);
      }

      // Keeps 88dp on the right for the button, so the title text stays clear of it.
      this.setTitlePaddingRight(ViewUtils.dp2px(88));
    }


    public void setButtonAction(DelayedTask action) {
      this.action = action;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      ViewUtils.measure(actionButton, ViewUtils.dp2px(80), ViewUtils.dp2px(32));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);

      // The button ends 48dp from the right edge and is centred in the height below the status
      // bar. Example: bar height 200, status bar 60 and button 96 gives a top of 60 +
      // (200-96-60)/2 = 82.
      int startX = getMeasuredWidth() - ViewUtils.dp2px(48) - actionButton.getMeasuredWidth();
      int startY = ViewUtils.getStatusBarHeight() + (getMeasuredHeight() - actionButton.getMeasuredHeight() - ViewUtils.getStatusBarHeight()) / 2;
      ViewUtils.layout(actionButton, startX, startY);
    }
  }

  /**
   * Page callback that never intercepts touches and hides the soft keyboard before the default
   * back handling.
   */
  public class ChatViewCallback extends ActivityRouter.PageCallback {
    @Override
    public boolean interceptTouch(boolean create, MotionEvent event, View onView) {
      return false;
    }

    @Override
    public void onBack() {
      AppController.getInstance().hideSoftInput();

      super.onBack();
    }
  }
}
