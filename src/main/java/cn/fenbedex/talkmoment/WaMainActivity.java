/*
 * Acts as the app's main screen. On creation it initializes app-wide singletons, installs the home
 * view, routes the launching intent to one of several handlers, and asks the server whether a
 * newer version exists. onResume and onPause keep shared managers in step by toggling background
 * state, notifier pausing, chat and playback, and each resume and pause attempts a usage-time
 * start or end report. finish resets almost every singleton and cache, sets the finishing flag so
 * the following onPause skips its UI steps, and detaches the content view before calling
 * super.finish. Back presses, from onBackPressed or a back key-up, go through a fixed chain of
 * overlays, dialogs, pages and views before the exit confirmation appears.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ActivityStack;
import cn.fenbedex.corelib.core.CoreExecutor;
import cn.fenbedex.corelib.core.CoreLib;
import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.corelib.core.utils.DebugUtils;
import cn.fenbedex.talkmoment.broadcast.NetWorkStateReceiver;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCardView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailHeader;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.NotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomManager;
import cn.fenbedex.talkmoment.chat.list.TopicApi;
import cn.fenbedex.talkmoment.framework.media.MediaCacheManager;
import cn.fenbedex.talkmoment.framework.media.MediaEngine;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.media.MediaPlaybackManager;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.card_feature.recommend.ShareHelper;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.home.HomeManager;
import cn.fenbedex.talkmoment.home.user.UserInfoView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.home.user.ugc.UgcManager;
import cn.fenbedex.talkmoment.lab.LabManager;
import cn.fenbedex.talkmoment.topic.HotTopicManager;
import cn.fenbedex.talkmoment.widget.dialog.TipDialogBuilder;

import com.bugtags.library.Bugtags;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.AppEnvironment;
import unnamed.ConnectionMonitor;
import unnamed.DataCache;
import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.FansGroupMenuView;
import unnamed.GlobalCache;
import unnamed.HomeView;
import unnamed.HttpClient;
import unnamed.ImageLoader;
import unnamed.LoginDialog;
import unnamed.Logger2;
import unnamed.MessageNotifier;
import unnamed.OnSafeClickListener;
import unnamed.PictureResultDispatcher;
import unnamed.PrefBoolean;
import unnamed.PreloadCache;
import unnamed.QiniuUploader;
import unnamed.ResourceCache;
import unnamed.SessionManager;
import unnamed.Setting;
import unnamed.SocialLoginManager;
import unnamed.StickerCache;
import unnamed.StringUtils;
import unnamed.SystemBarUtils;
import unnamed.TaskQueue;
import unnamed.ThreadUtils;
import unnamed.UrlUtils;
import unnamed.UserManager;
import unnamed.VideoPlayer;
import unnamed.VideoPlayerManager;
import unnamed.WebPageEventBridge;

public class WaMainActivity extends Activity {
    private HomeView homeView;
    /**
     * Set by finish() and cleared on each onResume; while it is true, onPause stops after its
     * reporting steps and leaves chat and the home view alone.
     */
    private boolean finishing = false;
    private ComponentCallbacks2 memoryCallbacks;
    private NetWorkStateReceiver networkReceiver;
    /**
     * Persisted time in milliseconds of the last successful version check, written whenever the
     * server answers with err_no 0.
     */
    private Setting lastUpdateTime = new Setting(SettingType.LONG, "last_update_time", 0L);
    /**
     * Persisted version code the update dialog was last shown for, or the current code when the
     * server reports no update. A newer code prompts only once: with 120 stored and 121 on the
     * server the dialog shows and 121 is stored, so the next check returning 121 shows nothing.
     */
    private Setting lastUpdateVersion = new Setting(SettingType.INTEGER, "last_update_version", 0);
    /**
     * Cached in onCreate and sent with every usage-time report.
     */
    private String versionName;
    private int versionCode;
    /**
     * True between a key ACTION_DOWN and the next ACTION_UP seen by dispatchKeyEvent; one flag is
     * shared by all key codes.
     */
    private boolean keyPressed = false;
    /**
     * Holds the last clipboard link acted on, so the same copied link is not followed twice.
     */
    private PrefBoolean lastClipboardCopy;
    /**
     * Wall-clock time of the latest onResume, used as start_time for both the start and the end
     * usage reports.
     */
    private long resumeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Debuggability is read once and reused for SDK init, the environment's debug flag and
        // WebView remote debugging.
        boolean isDebug = DebugUtils.isDebuggable(this);
        AppInitializer.initSdk(this, isDebug);
        UrlUtils.setChannel(getResources().getString(R.string.channel_id));
        AppEnvironment.getInstance().setDebugEnabled(isDebug);
        AppController.getInstance().initialize();
        // Tags HTTP requests with this activity instance; finish resets the tag to an empty string
        // and cancels all requests.
        HttpClient.setTag(this.toString());

        //Setup current version info
        versionName = DeviceInfo.getVersionName();
        versionCode = DeviceInfo.getVersionCode();
        // Version name and code go into UrlUtils before any request is made here, including the
        // update check below.
        UrlUtils.setVersionName(versionName);
        UrlUtils.setVersionCode(versionCode);
        EventTracker.getInstance().onActivityCreate(this);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Plugs the media engine into the shared video player before any playback can start.
        VideoPlayer.setMediaInterface(new MediaEngine());
        // Remote WebView debugging needs API 19 and is enabled only for debuggable builds.
        if (Build.VERSION.SDK_INT >= 19 && isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Translucent status and fullscreen layout flags are applied before setContentView, so the
        // home view is laid out under the system bars when the device allows it.
        if(SystemBarUtils.canTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if(SystemBarUtils.canLayoutFullscreen()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        homeView = new HomeView(this);
        setContentView(homeView);
        SystemBarUtils.init();
        // Must exist before handleLaunchIntent, because handleClipboardLink reads and writes it.
        lastClipboardCopy = new PrefBoolean(this, "last_clipboard_copy", 0, "");


        // Routes the starting intent once here; later intents arrive through onNewIntent and reuse
        // the same routing.
        handleLaunchIntent(); //first launch
        checkUpdate(false);

        ConnectionMonitor.getInstance().start(this, LabManager.getInstance().getConnectionCallback());

        // Clears the user-changed flag before the listener is registered, so only a change seen
        // after this point marks the session as changed.
        AppController.getInstance().setUserChanged(false);

        // When the user id changes while logged in, marks the user as changed and after 500 ms
        // shows a non-cancelable dialog asking for a restart. Confirming prepares the restart,
        // opens SplashActivity and finishes this activity, which runs the full teardown in finish.
        UserManager.getInstance().addUserIdListener(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer integer) {
                if (!UserManager.getInstance().isLogined()) {
                    return;
                }
                AppController.getInstance().setUserChanged(true);
                AppController.getInstance().postDelayed(new DelayedTask() {
                    @Override
                    public void execute() {
                        new TipDialogBuilder().setMessage("检测到账号变化，请重启应用").setCancelable(false).setOnConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppController.getInstance().prepareRestart();
                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).create(WaMainActivity.this).show();

                        // Called as soon as the dialog is shown rather than on confirm.
                        ChatRoomController.getInstance().pushLoading();
                    }
                }, 500);
            }
        });


        // These callbacks only touch the image loader's memory cache, and any exception from the
        // loader is caught and ignored so it does not propagate out of the callback.
        memoryCallbacks = new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                try {
                    // UI_HIDDEN drops the whole memory cache; every other level is passed to the
                    // loader so it can trim by level.
                    if (level == TRIM_MEMORY_UI_HIDDEN) {
                        ImageLoader.get((Context) WaMainActivity.this).clearMemory();
                    } else {
                        ImageLoader.get((Context) WaMainActivity.this).onTrimMemory(level);
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onLowMemory() {
                try {
                    ImageLoader.get((Context) WaMainActivity.this).clearMemory();
                } catch (Exception e) {
                }

            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }
        };

        // Unregistered in finish, which also nulls the field.
        registerComponentCallbacks(memoryCallbacks);

        // Separate observer: when a user id change arrives while no sync is running, the user page
        // is shown, and 3 s after it closes the home drawer menu is refreshed.
        UserManager.getInstance().addUserIdObserver(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer integer) {
                if (!UserManager.getInstance().isSyncing()) {
                    showUserPage(new ActivityRouter.SimpleCallback() {
                        @Override
                        public void onClose() {
                            super.onClose();

                            AppController.getInstance().postDelayed(new DelayedTask() {
                                @Override
                                public void execute() {
                                    // Guards against the home view or its main view being absent
                                    // when the 3 s delay expires.
                                    if (homeView == null) {
                                        return;
                                    }

                                    FansGroupMenuView menu = homeView.getMainView();
                                    if (menu == null) {
                                        return;
                                    }

                                    menu.refresh();
                                }
                            }, 3000);
                        }
                    });
                }
            }
        });

        // At startup, a logged-in user with sync still flagged has the flag cleared and, after 3
        // s, sees a greeting dialog whose button dismisses it and opens the user page.
        if (UserManager.getInstance().isSyncing() && UserManager.getInstance().isLogined()) {
            UserManager.getInstance().setSyncing(false);
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    TextView hintView = new TextView(WaMainActivity.this);
                    hintView.setText("今晚月色好美\n\n我们重新认识下吧~");
                    hintView.setTextColor(0xff424242);
                    hintView.setGravity(Gravity.CENTER);
                    hintView.setTextSize(20);

                    final DialogBuilder dialog = new DialogBuilder(WaMainActivity.this);
                    dialog.setContentView(hintView);
                    dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            dialog.dismiss();
                            showUserPage(null);
                        }
                    });
                    AppController.getInstance().showDialog(dialog, null);
                }
            }, 3000);

        }
    }

    /** The home view's main view (the drawer of the home group), which AppController.mainActivity offers. */
    public FansGroupMenuView getMainView() {
        // Null until onCreate has built the home view.
        return homeView == null ? null : homeView.getMainView();
    }

    /**
     * Opens the user info page on the controller's page stack; the callback may be null, as the
     * greeting dialog passes.
     */
    private void showUserPage(ActivityRouter.Callback callback) {
        UserInfoView userPage = new UserInfoView(this, true);
        AppController.getInstance().showPage(userPage, callback);
    }

    /**
     * Tries each launch handler in a fixed order and stops at the first that reports it handled
     * the intent: debug commands, a recent clipboard link, a group link in the data URI, a
     * notification type, then a registration request. Only when all of them decline are the event
     * and push extras examined.
     */
    private void handleLaunchIntent() {
        if (handleMockIntent()) {
            return;
        }

        if (handleClipboardLink()) {
            return;
        }

        if (handleGroupUri()) {
            return;
        }

        if (handleNotificationIntent()) {
            return;
        }

        if (handleRegisterIntent()) {
            return;
        }

        // An event extra equal to notification only triggers a check of pending messages.
        if ("notification".equals(getIntent().getStringExtra("event"))) {
            MessageNotifier.getInstance().checkPending();
            return;
        }

        // A non-empty push extra is shown as a standalone recommend card. The message gets session
        // id push, index -1, and a topic tip built with the topic extra for both arguments, which
        // is null when the extra is absent.
        final String push = getIntent().getStringExtra("push");
        final String topic = getIntent().getStringExtra("topic");
        if (push != null && !"".equals(push)) {
            ChatMessage message = new ChatMessage();
            message.sessionId = "push";
            message.content = push;
            message.topicTip = new WaTopicTipModel(topic, topic);
            message.index = -1;
            final RecommendCardView view = new RecommendCardView(this);
            view.load(message, false);
            AppController.getInstance().showPage(view, new ActivityRouter.SimpleCallback());

        }
    }

    /**
     * Debug command channel driven by an intent whose MIME type is mock. It acts only in
     * debuggable builds when the password extra matches the constant; otherwise it returns false
     * and routing continues. Only user and user_full return true; the other commands open their
     * view and still return false, so the later handlers also run on the same intent.
     */
    private boolean handleMockIntent() {
        Intent intent = getIntent();
        String type = intent.getType();
        // An intent without a type is never a debug command.
        if (type == null) {
            return false;
        }

        DebugLog.debug("kim: isMock");

        if ("mock".equals(type)) {
            DebugLog.debug("kim: isMock type equals");

            String cmd = intent.getStringExtra("cmd");
            String password = intent.getStringExtra("password");
            if (!DebugUtils.isDebuggable(this) || !"508508508".equals(password)) {
                return false;
            }
            DebugLog.debug("kim: passwords checked");
            // Returns the stored uid and token to the caller with result code 2, then finishes
            // this activity.
            if ("get_main_user".equals(cmd)) {
                Intent data = new Intent();

                data.putExtra("uid", AppPrefs.getUid());
                data.putExtra("token", AppPrefs.getToken());

                setResult(2, data);
                DebugLog.debug("kim: setresult:" + data);
                this.finish();
            }
            else if("user".equals(cmd)) {
                DebugLog.debug("kim: in user");
                int uid = intent.getIntExtra("uid", 0);
                String token = intent.getStringExtra("token");
                AppPrefs.setToken(token);
                if (uid != 0) {
                    UserManager.getInstance().updateUserId(uid);
                    AppEnvironment.getInstance().setDebugUid(uid);
                    AppController.getInstance().showToast("切换成功");
                }

                return true;
            }
            else if ("user_full".equals(cmd)) {
                int uid = intent.getIntExtra("uid", 0);

                if (uid != 0) {
                    UserManager.getInstance().updateUserId(uid);
                    AppEnvironment.getInstance().setDebugUid(uid);
                    AppPrefs.setToken(intent.getStringExtra("token"));

                    Intent selfReset = new Intent(this, WaMainActivity.class);
                    // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code,
                    // so repeated switches leave only the latest relaunch scheduled.
                    PendingIntent destroy = PendingIntent.getActivity(this, 123456, selfReset, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, destroy);
                    System.exit(0);
                }

                return true;
            }
            else if ("lego".equals(cmd)) {
                long id = intent.getLongExtra("lego", 0);

                AppController.getInstance().openView(new GroupNotificationDetailView(this, id, false));
            }
            else if ("group".equals(cmd)) {
                String groupId = intent.getStringExtra("group");

                FansGroupManager.getInstance().enterGroupById(this, groupId);
            }
            else if("activity".equals(cmd)) {
                int activityId = intent.getIntExtra("activity", 0);

                FansGroupManager.enterActivity(this, activityId);
            }
            else if ("profile".equals(cmd)) {
                int userId = intent.getIntExtra("uid", 0);

                FriendApi.showProfileCard(this, userId);
            }
            else if ("chat".equals(cmd)) {
                final int userId = intent.getIntExtra("uid", 0);

                AppEnvironment.getInstance().setDebugUid(userId);
                AppPrefs.setToken(intent.getStringExtra("token"));
                AppController.getInstance().showToast("已经切换到" + userId);

                int sourceUid = intent.getIntExtra("source_uid", 0);
                String sourceName = intent.getStringExtra("source_name");
                String sourceAvatar = intent.getStringExtra("source_avatar");
                TalkManager.getInstance().openPrivateChat(this, sourceUid, sourceName, sourceAvatar);
            }
        }

        return false;
    }

    /**
     * Shows the login dialog when the needRegist extra is true; the return value mirrors that
     * extra, so false lets routing continue.
     */
    private boolean handleRegisterIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        boolean needRegister = intent.getBooleanExtra("needRegist", false);
        if (needRegister) {
            new LoginDialog(this).show();
        }

        return needRegister;
    }

    /**
     * Enters the fan group named by the group query parameter of the intent's data URI; an empty
     * value or the literal text undefined counts as absent.
     */
    private boolean handleGroupUri() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        String groupId = uri.getQueryParameter("group");
        if (StringUtils.isEmpty(groupId) || "undefined".equals(groupId)) {
            return false;
        }

        FansGroupManager.getInstance().enterGroupById(this, groupId);
        return true;
    }

    /**
     * Follows a group link copied to the clipboard. The text must start with the app prefix, which
     * is rewritten into a full hierarchical URI so its query parameters can be read. A link equal
     * to the last one acted on is ignored.
     */
    private boolean handleClipboardLink() {
        String copy = StringUtils.getClipboardText(this);
        Logger2.log("lee +++ copy " + copy);
        if (!StringUtils.isEmpty(copy) && copy.startsWith("talkmoment:")) {
            copy = copy.replaceFirst("talkmoment:", "talkmoment://app.example");
        } else {
            return false;
        }
        Uri uri = Uri.parse(copy);
        if (copy.equals(lastClipboardCopy.getString())) {
            return false;
        }
        try {
            // A missing or non-numeric time parameter throws here, and the catch below leads to
            // false.
            long time = Long.valueOf(uri.getQueryParameter("time"));
            Intent intent = getIntent();
            // When the launch intent carries its own, different data URI, that URI's group wins,
            // the clipboard link is not stored, and the method reports the intent as handled even
            // without a group.
            if (intent != null && intent.getData() != null && !intent.getData().equals(uri)) {
                String groupId = intent.getData().getQueryParameter("group");
                if (!StringUtils.isEmpty(groupId)) {
                    FansGroupManager.getInstance().enterGroupById(this, groupId);
                }
                return true;
            }
            String groupId = uri.getQueryParameter("group");
            // The link counts only within 5 minutes of its time stamp (5 * 60 * 1000 = 300000 ms):
            // one stamped 120000 ms ago is stored and followed, one stamped 400000 ms ago is
            // ignored. A fresh link without a group is still stored but returns false.
            if (System.currentTimeMillis() - time < 5 * 60 * 1000) {
                lastClipboardCopy.setString(copy);
                if (!StringUtils.isEmpty(groupId)) {
                    FansGroupManager.getInstance().enterGroupById(this, groupId);
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Maps a notification MIME type to a card type and opens the matching detail screen. Two types
     * act directly and return true; unknown types give -1 and return false so routing continues.
     */
    private boolean handleNotificationIntent() {
        Intent intent = getIntent();
        String type = intent.getType();
        if (type == null) {
            return false;
        }

        // Optional key from the data URI, passed to the detail views; stays null when the intent
        // has no data.
        String key = null;
        if (intent.getData() != null) {
            key = intent.getData().getQueryParameter("notification_key");
        }

        // Defaults to 7, which the audit and forward types keep; group_lego_post keeps it too but
        // also opens its detail view at once.
        int notificationType = 7;
        switch (type) {
            case "group_member_add":
                notificationType = 6;
                break;
            case "group_lego_audit":
            case "group_lego_forward":
                break;
            case "group_lego_post":
                AppController.getInstance().openView(new NotificationDetailView(WaMainActivity.this, type, key));
                break;
            case "group_lego_like":
                notificationType = 8;
                break;
            case "group_lego_comment":
            case "group_lego_comment_reply":
                notificationType = 9;
                break;
            case "group_subscribe_notify":
                AppController.getInstance().openView(new NotificationDetailView(WaMainActivity.this, type, key));
                return true;
            // Jumps with the type and key from the data URI; returns true even when there is no
            // data, so the intent is consumed either way.
            case "group_main_jump":
                if (intent.getData() != null) {
                    AppController.getInstance().jump(WaMainActivity.this,
                            intent.getData().getQueryParameter("jump_type"),
                            intent.getData().getQueryParameter("jump_key")
                    );
                }
                return true;
            default:
                notificationType = -1;
                break;
        }

        // For a known card type: reads that type's last read time, broadcasts notification_read
        // with the type, and shows the detail header page, except for group_lego_post, which
        // already opened its view. Example: group_lego_like gives 8, reads the preference whose
        // key ends in _8, and shows the header.
        if (notificationType != -1) {
            // The key embeds the card type, so each type keeps its own last read time, defaulting
            // to 0.
            long lastReadTime = new PrefBoolean(WaApplication.appContext, "group_notification_card_last_read_time_" + notificationType, 2, 0L).getLong();
            WaTalkModel cardModel = new WaTalkModel();
            cardModel.mType = notificationType;

            Intent eventIntent = new Intent("notification_read");
            eventIntent.putExtra("type", notificationType);
            sendBroadcast(eventIntent);

            if (!type.equals("group_lego_post")) {
                GroupNotificationDetailHeader view = new GroupNotificationDetailHeader(WaMainActivity.this, cardModel, lastReadTime);
                AppController.getInstance().showPage(view, null);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        // Brings shared state back to the foreground: clears the background flag, un-pauses the
        // notifier and checks pending messages, re-enables chat and playback, and shows the home
        // view. The network receiver is registered here and unregistered in onDestroy.
        super.onResume();
        FansGroupManager.reportLocation(this, false);

        // Device info is uploaded only for a signed-in uid that has not reported yet.
        if (AppPrefs.getUid() != 0 && !AppPrefs.isDidReportInfo()) {
            //上传
            UserManager.getInstance().uploadDeviceInfo((long) AppPrefs.getUid());
        }

        if (homeView != null) {
            homeView.refresh();
        }

        AppController.getInstance().setBackground(false);
        LabManager.getInstance().reportAppStart();
        MessageNotifier.getInstance().setPaused(false);
        MessageNotifier.getInstance().checkPending();
        if (networkReceiver == null) {
            networkReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        EventTracker.getInstance().onActivityResume(this);
        Bugtags.onResume(this);
        // Clears the flag finish may have set, so a later onPause runs its full path.
        finishing = false;
        MediaPlaybackManager.getInstance().resume();
        ChatRoomController.getInstance().setChatEnabled(true);
        if (homeView != null) {
            homeView.onShow();
        }

        // Start of the usage period; onPause sends it again together with the end time.
        resumeTime = System.currentTimeMillis();
        try {
            reportUsageTime(resumeTime, 0, false);
        } catch (JSONException err) {

        }
    }

    /**
     * Posts a usage report. With reportEnd false it sends the start time to the activation
     * endpoint; with true it sends start and end to the duration endpoint. Example: resuming at T
     * and pausing 60000 ms later sends start_time T and end_time T + 60000. Nothing is sent while
     * tracking is disabled.
     */
    private void reportUsageTime(long startTime, final long endTime, final boolean reportEnd) throws JSONException {
        if (EventTracker.disabled) {
            return;
        }

        final int userId = UserManager.getInstance().getUserId();
        // No user yet: retries with the same arguments every 2 s until a non-zero user id appears,
        // so a report made before login is delayed rather than dropped.
        if (userId == 0) {
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    try {
                        reportUsageTime(startTime, endTime, reportEnd);
                    } catch (JSONException err) {

                    }
                }
            }, 2000);

            return;
        }

        JSONObject request = new JSONObject();
        request.put("uid", userId);
        request.put("channel", getResources().getString(R.string.channel_id));
        request.put("version", versionName);
        request.put("version_code", versionCode);
        request.put("start_time", startTime);

        String url = "https://api.service.example/stats/post/user/activate/time";
        if (reportEnd) {
            url = "https://api.service.example/stats/post/user/time/length";
            request.put("end_time", endTime);
        }

        // The null callback means this code does not look at the response.
        HttpClient.post(url, request.toString(), null);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: marks the app as in the background, pauses the notifier, releases all
        // video players and sends the end usage report.
        super.onPause();
        AppController.getInstance().onActivityPause();
        VideoPlayer.releaseAll();
        EventTracker.getInstance().onActivityPause(this);
        MessageNotifier.getInstance().setPaused(true);
        Bugtags.onPause(this);
        AppController.getInstance().setBackground(true);
        LabManager.getInstance().reportAppEnd();
        try {
            reportUsageTime(resumeTime, System.currentTimeMillis(), true);
        } catch (JSONException err) {

        }

        // After finish has run, the chat controller has been reset and the home view detached, so
        // the UI-hiding steps are skipped.
        if (finishing) {
            return;
        }
        ChatRoomController.getInstance().setChatEnabled(false);
        if (homeView != null) {
            homeView.onHide();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onResume, then clears the picture dispatcher and
        // the hot-topic data.
        unregisterReceiver(networkReceiver);
        PictureResultDispatcher.getInstance().clear();
        HotTopicManager.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which every launch handler reads.
        setIntent(intent);
        handleLaunchIntent();
    }

    @Override
    public void finish() {
        // Full teardown before the activity goes away: resets or releases the shared managers,
        // caches, uploaders and executor, so a later launch starts with emptied singletons.
        // finishing is set before super.finish so the onPause that follows skips its UI steps.
        try {
            // Errors here are ignored so the rest of the teardown still runs.
            unregisterComponentCallbacks(memoryCallbacks);
            memoryCallbacks = null;
        } catch (Exception e) {

        }

        SessionManager.getInstance().clear();
        SocialLoginManager.getInstance().release();
        TalkManager.getInstance().reset();
        ShareManager.getInstance().clearCache();
        ShareManager.getInstance().release();
        AppEnvironment.getInstance().reset();
        HomeManager.releaseFor(this);
        GlobalCache.clear();
        // Clears the HTTP tag set in onCreate, then cancels every outstanding request.
        HttpClient.setTag("");
        HttpClient.cancelAll();
        TopicApi.getInstance().clearRequests();
        RecommendManager.getInstance().reset();
        UserManager.getInstance().reset();
        FansGroupManager.getInstance().reset();
        LabManager.getInstance().release();
        MediaManager.getInstance().release();
        EventTracker.getInstance().release();
        ChatRoomController.getInstance().reset();
        ChatRoomManager.getInstance().release();

        TaskQueue.getInstance().clear();

        finishing = true;
        WebPageEventBridge.destroy();
        ResourceCache.release();
        PreloadCache.clear();
        MediaPlaybackManager.release();
        CoreExecutor.shutdown();
        AppController.release();
        DataCache.release();
        PictureResultDispatcher.getInstance().clear();
        QiniuUploader.getInstance().cancelAll();
        ShareHelper.clear();
        UgcManager.release();
        StickerCache.release();
        MediaCacheManager.getInstance().stop();
        MediaCacheManager.getInstance().release();

        // Replaces the home view with an empty view, so the home view hierarchy is detached before
        // super.finish.
        setContentView(new View(this));
        super.finish();
        CoreLib.release();
        ActivityStack.remove(this);

        // The disk cache is cleared only when finish is called from a background thread; the
        // memory cache is cleared in any case.
        if(ThreadUtils.isOnBackgroundThread()) {
            ImageLoader.get(this).clearDiskCache();
        }

        try {
            ImageLoader.get((Context) this).clearMemory();
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Offers the back press to handlers in order: the video player, an overlay, a dialog, the
        // page stack, the multi-chat view, then the home view; the first that consumes it ends the
        // chain. When the player consumes back, the current player, if any, also leaves
        // fullscreen.
        if(VideoPlayer.backPress()) {
            if(VideoPlayerManager.getCurrentPlayer() != null) {
                ((VideoPlayerView) VideoPlayerManager.getCurrentPlayer()).exitFullscreen();
            }
            return;
        }
        if (AppController.getInstance().closeOverlay()) {
            return;
        }

        if (AppController.getInstance().dismissDialog()) {
            return;
        }

        if (AppController.getInstance().popPage()) {
            return;
        }

        // While multi-chat is showing, back is consumed here with no further action.
        if (ChatRoomController.getInstance().isMultiChatShowing()) {
            return;
        }

        if (homeView.handleBack()) {
            return;
        }

        // With no page showing, the drawer menu gets the press first, and if it declines the exit
        // confirmation is shown.
        if (!AppController.getInstance().hasPageShowing()) {
            FansGroupMenuView menuView = homeView.getMainView();
            if (menuView.handleBack()) {
                return;
            }

            showExitConfirm();
        }

        if (homeView.handleHomeBack()) {
            return;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles back itself on key-up, and only after a key-down was seen: a back up whose down
        // went elsewhere finds keyPressed false and goes to the default dispatch. Every event not
        // handled that way goes through super.
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            keyPressed = true;
        }

        // Captured before the up event clears the flag.
        boolean isPress = keyPressed;

        if (action == KeyEvent.ACTION_UP) {
            keyPressed = false;
        }

        if (action == KeyEvent.ACTION_UP && isPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeds every touch to the Bugtags SDK before normal dispatch.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    private void checkUpdate(boolean tip) {
        // Asks the version server, by channel and current version code, whether a newer build
        // exists. On success the check time is stored; an empty result clears the home update
        // badge, while a newer code sets it and, if that code was not prompted for before, shows a
        // dialog with the description and a button that opens the download URL.
        final int versionCode = DeviceInfo.getVersionCode();
        System.currentTimeMillis();
        String apiUrl = "https://api.service.example/versions/get/by/channel?channel=" + getResources().getString(R.string.channel_id) + "&version_code=" + versionCode;
        HttpClient.get(apiUrl, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                // Network failures and empty bodies are ignored.
                if (e != null || s == null) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);

                    // A missing err_no counts as -1, so only an explicit 0 is accepted.
                    if (object.optInt("err_no", -1) != 0) {
                        return;
                    }

                    lastUpdateTime.setValue(System.currentTimeMillis());
                    JSONObject result = object.optJSONObject("result");
                    if (object.isNull("result")) {
                        lastUpdateVersion.setValue(versionCode);
                        HomeManager.getInstance().setHasUpdate(false);
                        return;
                    }

                    // getInt and getString throw when a field is missing, and the catch below then
                    // drops the whole response.
                    final int newCode = result.getInt("version_code");
                    final String des = result.getString("des");
                    final String downloadUrl = result.getString("download_url");

                    if (UrlUtils.isNewerVersion(newCode)) {
                        HomeManager.getInstance().setHasUpdate(true);
                        // Already prompted for this or a later code: the badge stays on but the
                        // dialog does not repeat.
                        if (newCode <= lastUpdateVersion.getInt()) {
                            return;
                        }

                        lastUpdateVersion.setValue(newCode);
                        // The dialog is built in a task posted through the controller rather than
                        // directly in the response callback.
                        AppController.getInstance().post(new DelayedTask() {
                            @Override
                            public void execute() {
                                DialogBuilder dialog = new DialogBuilder(WaMainActivity.this);
                                dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppController.getInstance().dismissDialog();
                                        // Confirm dismisses the dialog and hands the download URL
                                        // to an app that can view it.
                                        final Uri uri = Uri.parse(downloadUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                });
                                // 16 dp base padding; the sides get twice that, 32 dp.
                                int padding = ViewLayoutUtils.dp2px(WaMainActivity.this, 16);

                                LinearLayout container = new LinearLayout(WaMainActivity.this);
                                container.setOrientation(LinearLayout.VERTICAL);
                                container.setPadding(padding * 2, padding, padding * 2, padding);

                                TextView titleView = new TextView(WaMainActivity.this);
                                titleView.setText("更新提示");
                                titleView.setTextSize(22);
                                titleView.setGravity(Gravity.LEFT);
                                titleView.setTextColor(WaMainActivity.this.getResources().getColor(R.color.text_title_color));
                                container.addView(titleView);

                                TextView descView = new TextView(WaMainActivity.this);
                                descView.setText(des);
                                // Line spacing multiplier of 1.428 with no extra spacing added.
                                descView.setLineSpacing(0.0F, 1.428f);
                                descView.setTextSize(14);
                                descView.setGravity(Gravity.LEFT);
                                descView.setPadding(0, ViewLayoutUtils.dp2px(WaMainActivity.this, 32), 0, ViewLayoutUtils.dp2px(WaMainActivity.this, 16));
                                descView.setTextColor(WaMainActivity.this.getResources().getColor(R.color.text_color));
                                container.addView(descView);

                                dialog.setContentView(container);

                                AppController.getInstance().showDialog(dialog, null);
                            }
                        });
                    }
                } catch (JSONException err) {
                }
            }
        });
    }

    private void showExitConfirm() {
        // Exit prompt: the cancel button keeps the user in the app, and the action button calls
        // finish, which runs the full teardown.
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setCancelVisible(true);
        dialog.setCancelText("再逛逛");
        dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = new TextView(this);
        textView.setText("确认退出吗？");
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, ViewLayoutUtils.dp2px(this, 16), 0, ViewLayoutUtils.dp2px(this, 16));
        textView.setTextColor(getResources().getColor(R.color.text_title_color));

        dialog.setContentView(textView);

        AppController.getInstance().showDialog(dialog, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes activity results: QQ login results go to the Tencent SDK when that platform is
        // active, picture selections go to the picture dispatcher, and two request codes trigger a
        // UGC refresh. Every result reaches the social login callback manager except picture
        // results tied to a session, which return early.
        DebugLog.log("max", "onActivityResultData requestCode=" + requestCode + ";resultCode=" + resultCode);
        if ("qq".equals(SocialLoginManager.getInstance().getPlatform())) {
            Tencent.onActivityResultData(requestCode, resultCode, data, SocialLoginManager.getInstance().getQqListener());
        }
        if (resultCode == RESULT_OK && requestCode == WaPictureSelectActivity.REQUEST_MAIN_RESULT) {
            // This branch requires data to be non-null.
            String photoPath = data.getStringExtra("path");

            long sessionId = data.getLongExtra("flag", 0L);
            // A non-zero flag names the session that asked for the picture, so the path is
            // delivered paired with it; zero means no session and the path is delivered alone.
            if (sessionId != 0L) {
                Pair pair = new Pair(sessionId, photoPath);
                PictureResultDispatcher.getInstance().dispatchPair(pair);
                return;
            }
            PictureResultDispatcher.getInstance().dispatchPath(photoPath);
        }

        if (requestCode == 1321431 || requestCode == 10103) {
            UgcManager.get(this).refresh();
        }

        SocialLoginManager.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed unchanged to the permission manager.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
