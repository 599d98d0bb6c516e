/*
 * Builds the settings page: a shadowed title bar over a scroll view whose item container is filled
 * once, in the constructor. The rows included depend on login, phone binding, notification state
 * and app version type at that moment. Rows push other pages through AppController, flip feature
 * switches, ask the server for a newer version, or open a logout confirmation. That confirmation
 * clears local data and restarts from the splash activity. The data-saver and danmaku switches are
 * kept in a list that onInterceptTouch checks, so moves that start on them are intercepted.
 * Attaching and detaching switch the main activity's status bar style, and attaching also bumps an
 * open counter.
 */
package cn.fenbedex.talkmoment.home.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.SplashActivity;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.TitledDividerView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Setting;
import unnamed.AppEnvironment;
import unnamed.NotificationHelper;
import unnamed.InterestPickerView;
import unnamed.DialogBuilder;
import unnamed.DialogCallback;
import unnamed.ActivityRouter;
import unnamed.UrlUtils;
import unnamed.EventTracker;
import unnamed.AccountDataCleaner;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.OnSafeClickListener;
import unnamed.AccountBindingView;
import unnamed.TouchInterceptHandler;
import unnamed.FeatureSwitch;
import unnamed.UserManager;

public class SettingsView extends FrameLayout implements TouchInterceptHandler {
    private TitleBar2 titleBar;
    private ScrollView scrollView;
    /**
     * All four setters below turn off its title or lines, so visible gaps between groups come from
     * the spacer views that buildItems adds.
     */
    private TitledDividerView itemContainer;

    /**
     * Integer counter kept through Setting under a fixed key, starting at 0 and raised by one on
     * each attach to a window.
     */
    private Setting openCountStat = new Setting(ValueType.INTEGER, "setting_detail_open_count", 0);

    private ArrowItemView checkUpdateItem;

    /**
     * Starts false and changes only through the version switch's listener, so that switch is built
     * unchecked.
     */
    private boolean chatPointVersion = false;

    public SettingsView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(LayoutUtil.getPageBackgroundColor());

        this.titleBar = new TitleBar2(context);
        this.titleBar.setEnableShadow(true);
        this.titleBar.setTitle("设置");
        this.addView(this.titleBar);

        this.scrollView = new ScrollView(context);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.itemContainer = new TitledDividerView(context);
        this.itemContainer.setEnableTitle(false);
        this.itemContainer.setHasTopBottomLine(false);
        this.itemContainer.setHasBottomLine(false);
        this.itemContainer.setHasLine(false);

        this.scrollView.addView(this.itemContainer);
        this.addView(this.scrollView);

        // Runs last, once the container already sits in the scroll view; rows appear in the order
        // buildItems adds them.
        this.buildItems();
    }

    private void buildItems() {
        // Resulting order: spacer, profile, privacy, data saver, danmaku only with a bound phone,
        // the notification prompt only while notifications are off, spacer, the version toggle
        // only for the TALKFOREVER type, about, check update, then the login or logout button.
        this.itemContainer.addView(this.getItemLine());
        this.itemContainer.addView(this.getProfileItem());
        this.itemContainer.addView(this.getPrivacyItem());
        this.itemContainer.addView(this.getEconomizeItem());
        // Each condition is read once here, so the page does not add or remove rows if that state
        // changes while it is shown.
        if (UserManager.getInstance().isPhoneBound()) {
            this.itemContainer.addView(this.getDanmakuItem());
        }
        if (!NotificationHelper.isNotificationEnabled()) {
            itemContainer.addView(this.getNotificationItem());
        }
        itemContainer.addView(this.getItemLine());
        if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKFOREVER) {
            itemContainer.addView(this.getChatPointItem());
        }
        itemContainer.addView(this.getAboutItem());
        this.itemContainer.addView(this.getCheckUpdateItem());
        this.itemContainer.addView(this.getLogoutItem());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Raised before the main-activity check, so it counts even when there is no main activity
        // to restyle.
        this.openCountStat.set(openCountStat.getInt() + 1);
        // The same guard appears in onDetachedFromWindow, which turns the dark status bar back on
        // when the page leaves the window.
        if (AppController.getInstance().getMainActivity() == null) {
            return;
        }
        AppController.getInstance().getMainActivity().setIphoneStatusBarDark(false);
    }

    private ArrowItemView getAccountBinding() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "账号信息");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastDoubleClick()) {
                    return;
                }
                EventTracker.getInstance().track(SettingsView.this.getContext(), "set_account");

                AppController.getInstance().pushView(new AccountBindingView(SettingsView.this.getContext()),
                        new ActivityRouter.DefaultTransition());
            }
        });
        return item;
    }

    private ArrowItemView getMyInterest() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "我的兴趣");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastDoubleClick()) {
                    return;
                }

                InterestPickerView page = new InterestPickerView(SettingsView.this.getContext(), "setting",
                        new ResultCallback2<ArrayList>() {
                    @Override
                    public void onResult(ArrayList topicIds) {
                        UserManager.getInstance().followTopics(topicIds, true);
                        AppController.getInstance().refreshHome();
                    }
                });
                AppController.getInstance().pushView(page, new ActivityRouter.DefaultTransition());
            }
        });
        return item;
    }


    private ArrowItemView getPersonInfo() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "个人资料");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastDoubleClick()) {
                    return;
                }
                EventTracker.getInstance().track(SettingsView.this.getContext(), "set_user");
                if (!UserManager.getInstance().isLogined()) {
                    UserManager.getInstance().showLogin();
                } else {
                    AppController.getInstance().getMainActivity().setIphoneStatusBarDark(true);
                    AppController.getInstance().pushView(new ProfileEditView(SettingsView.this.getContext()),
                            new ActivityRouter.DefaultTransition());
                }
            }
        });
        return item;
    }

    private SwitchItemView getEconomizeItem() {
        SwitchItemView item = new SwitchItemView(this.getContext(), 0, "省流模式");
        // The stored flag is applied before the listener is attached; each later toggle is tracked
        // first and then written to FeatureSwitch.
        item.setChecked(FeatureSwitch.getInstance().isDataSaverEnabled());
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EventTracker.getInstance().track(SettingsView.this.getContext(), "set_economize");
                FeatureSwitch.getInstance().setDataSaverEnabled(isChecked);
            }
        });

        // Registering the switch lets onInterceptTouch recognise presses on it. The list is a
        // field initializer, so it exists before the constructor body calls buildItems, even
        // though it is declared further down.
        this.switches.add(item.getSwitch());
        return item;
    }

    /**
     * Holds only the data-saver and danmaku switches; the version switch is never added, so moves
     * that start on it are not intercepted.
     */
    private List<Switch> switches = new ArrayList();

    private SwitchItemView getDanmakuItem() {
        SwitchItemView item = new SwitchItemView(this.getContext(), 0, "弹幕功能");
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written straight to FeatureSwitch, with no tracking event,
                // unlike the data-saver switch.
                FeatureSwitch.getInstance().setDanmakuEnabled(isChecked);
            }
        });
        // Here the listener is attached before the stored state is applied, the reverse of the
        // data-saver row.
        item.setChecked(FeatureSwitch.getInstance().isDanmakuEnabled());
        this.switches.add(item.getSwitch());
        return item;
    }

    /**
     * True from an ACTION_DOWN inside a registered switch until the next ACTION_UP or the next
     * ACTION_DOWN.
     */
    private boolean touchingSwitch;

    private SwitchItemView getChatPointItem() {
        SwitchItemView item = new SwitchItemView(this.getContext(), 0, "切换到聊点版本");
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field mirrors the switch: checked selects VERSION_TALKMOMENT, and unchecked
                // goes back to VERSION_TALKFOREVER, the only type for which this row is built.
                chatPointVersion = isChecked;
                if (chatPointVersion) {
                    AppEnvironment.getInstance().setVersionType(AppEnvironment.VERSION_TALKMOMENT);
                } else {
                    AppEnvironment.getInstance().setVersionType(AppEnvironment.VERSION_TALKFOREVER);
                }
            }
        });
        item.setChecked(chatPointVersion);
        return item;
    }

    @NonNull
    private ArrowItemView getCheckUpdateItem() {
        // Kept in a field because the update callbacks later replace this row's listener and add a
        // badge to it.
        checkUpdateItem = new ArrowItemView(this.getContext(), 0, "检查更新");
        this.checkUpdateItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isFastDoubleClick()) {
                    return;
                }

                // Only the first click queries the server, and shows its answer. Every outcome of
                // checkUpdate swaps in a new listener, so later clicks show the stored message or
                // the update dialog.
                SettingsView.this.checkUpdate();
            }
        });
        return this.checkUpdateItem;
    }

    // Once a press starts on a switch, moves are intercepted until the finger is lifted.
    @Override
    public boolean onInterceptTouch(boolean onTouch, MotionEvent event, View child) {
        // Action codes 0, 1 and 2 are MotionEvent.ACTION_DOWN, ACTION_UP and ACTION_MOVE. Down
        // never intercepts, even on a switch; it only resets and arms the flag for later moves.
        switch (event.getAction()) {
            case 0: {
                touchingSwitch = false;
                // Switches are checked in list order, and the first one containing the point arms
                // the flag.
                for (Switch aSwitch : switches) {
                    if (isTouchInsideView(event, aSwitch)) {
                        touchingSwitch = true;
                        return false;
                    }
                }
                return  false;
            }
            case 1:
                touchingSwitch = false;
                return false;
            case 2:
                if (touchingSwitch) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Compares the event's raw coordinates with the view's screen position and measured size. The
     * bounds are exclusive, so a touch exactly on an edge counts as outside.
     */
    public boolean isTouchInsideView (MotionEvent ev, View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Example: a view at screen position (100, 400) measuring 120 by 60 contains raw points
        // with 100 < x < 220 and 400 < y < 460, so x = 150 is inside and x = 220 is not.
        return  ev.getRawX() > location[0] && ev.getRawX() < (location[0] + view.getMeasuredWidth())
                && ev.getRawY() > location[1] && ev.getRawY() < (location[1] + view.getMeasuredHeight());
    }

    /**
     * A transparent, full-width block 8 dp tall that separates groups of rows.
     */
    private View getItemLine() {
        View line = new View(this.getContext());
        line.setBackgroundColor(Color.TRANSPARENT);
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, LayoutUtil.dp(8)));
        return line;
    }

    /**
     * Login state is read once here: logged in gives the exit button, otherwise the login button.
     */
    private View getLogoutItem() {
        SettingsView.LogoutView item = new SettingsView.LogoutView(this.getContext());
        if (UserManager.getInstance().isLogined()) {
            item.setExitMode();
        } else {
            item.setLoginMode();
        }

        return item;
    }

    private void showUpdateBadge() {
        // Posting keeps the view change on the UI thread, since it is reached from the network
        // callback.
        this.post(new DelayedTask() {
            @Override
            public void execute() {
                View addOn = new View(SettingsView.this.getContext());
                addOn.setBackgroundResource(R.drawable.shape_dot);
                // A 6 by 6 dp dot drawn from shape_dot becomes the check-update row's add-on.
                LayoutParams layoutParams = new LayoutParams(ViewLayoutUtils.dpToPx(SettingsView.this.getContext(), 6), ViewLayoutUtils.dpToPx(SettingsView.this.getContext(), 6));
                addOn.setLayoutParams(layoutParams);
                checkUpdateItem.setAddOn(addOn);
            }
        });
    }

    /**
     * Sends the channel name and the current version code. Every outcome is shown, and replaces the
     * check-update item's click handler so that later clicks show it without asking again.
     */
    private void checkUpdate() {
        EventTracker.getInstance().track(this.getContext(), "set_update");
        // The channel comes from a string resource, and the version code is the installed app's,
        // so the server answers for this build and channel.
        HttpClient.get("https://api.chatapp.example/versions/get/by/channel?channel=" + this.getResources().getString(R.string.channel_name) + "&version_code=" + (long) DeviceInfo.getVersionCode(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String response) {
                // A transport error or an empty body counts as a failure, not as "no update".
                if (error != null || response == null) {
                    showMessageOnClick("检查更新失败，请稍后重试");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing err_no defaults to -1, so only an explicit 0 goes on; for example,
                    // {"err_no":0} with no result is read as no update.
                    if (0 != json.optInt("err_no", -1)) {
                        showMessageOnClick("检查更新失败，请稍后重试");
                        return;
                    }

                    // A missing result, or one that is not an object, means the server has nothing
                    // to offer.
                    json = json.optJSONObject("result");
                    if (null == json) {
                        showMessageOnClick("暂无更新，谢谢关注！");
                        return;
                    }
                    // getInt and getString throw JSONException when a key is missing or of the
                    // wrong type, which reaches the catch below and shows the failure message.
                    final int versionCode = json.getInt("version_code");
                    final String des = json.getString("des");
                    final String downloadUrl = json.getString("download_url");

                    // Only a newer version code adds the badge, binds the row to reopen the
                    // dialog, and shows the dialog; an equal or older one shows the no-update
                    // message.
                    if (UrlUtils.isNewerVersion(versionCode)) {
                        showUpdateBadge();
                        checkUpdateItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (StringUtils.isFastDoubleClick()) {
                                    return;
                                }

                                showUpdateDialog(des, downloadUrl);
                            }
                        });
                        // Shown now for the click that started the check; the listener set just
                        // above handles later clicks.
                        showUpdateDialog(des, downloadUrl);
                    } else {
                        showMessageOnClick("暂无更新，谢谢关注！");
                        return;
                    }
                } catch (JSONException e) {
                    showMessageOnClick("检查更新失败，请稍后重试");
                    return;
                }
            }

            // Shows the message, and the item's next click shows it again.
            private void showMessageOnClick(final String message) {
                // Posted so the listener swap and the toast both happen on the UI thread.
                SettingsView.this.post(new DelayedTask() {
                    @Override
                    public void execute() {
                        checkUpdateItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (StringUtils.isFastDoubleClick()) {
                                    return;
                                }
                                AppController.getInstance().showToast(message);
                            }
                        });
                        AppController.getInstance().showToast(message);
                    }
                });
            }
        });
    }

    private void showUpdateDialog(final String description, final String downloadUrl) {
        // Run on the UI thread because it is reached from the network callback as well as from
        // clicks.
        AppController.getInstance().runOnUiThread(new DelayedTask() {
            @Override
            public void execute() {
                DialogBuilder builder = new DialogBuilder(SettingsView.this.getContext());
                builder.getActionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StringUtils.isFastDoubleClick()) {
                            return;
                        }
                        // The dialog is closed before the view intent for the server-given
                        // download URL is sent.
                        AppController.getInstance().dismissDialog();
                        Uri uri = Uri.parse(downloadUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                uri);
                        getContext().startActivity(intent);
                    }
                });
                // Vertical body: a large title, then the server's description with wider line
                // spacing and 16 dp of padding above it.
                LinearLayout dialogBody = new LinearLayout(SettingsView.this.getContext());
                dialogBody.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(SettingsView.this.getContext());
                title.setText("更新提示");
                title.setTextSize(22);
                title.setGravity(Gravity.LEFT);
                title.setTextColor(SettingsView.this.getResources().getColor(R.color.colorTextApp));
                dialogBody.addView(title);

                TextView reason = new TextView(SettingsView.this.getContext());
                reason.setText(description);
                reason.setLineSpacing(0, 1.428f);
                reason.setTextSize(14);
                reason.setGravity(Gravity.LEFT);
                reason.setPadding(0, ViewLayoutUtils.dpToPx(SettingsView.this.getContext(), 16), 0, 0);
                reason.setTextColor(SettingsView.this.getResources().getColor(R.color.colorTextTip));
                dialogBody.addView(reason);

                builder.setContentView(dialogBody);
                AppController.getInstance().showDialog(builder, (DialogCallback.Listener) null);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (AppController.getInstance().getMainActivity() == null) {
            return;
        }
        // Turns back on the dark status bar that onAttachedToWindow turned off.
        AppController.getInstance().getMainActivity().setIphoneStatusBarDark(true);
    }

    @NonNull
    private ArrowItemView getProfileItem() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "个人资料");
        item.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                EventTracker.getInstance().track(SettingsView.this.getContext(), "user_editinfo_click");
                // The status bar goes dark before the profile editor is pushed, and
                // onDetachedFromWindow does the same when this page leaves.
                AppController.getInstance().getMainActivity().setIphoneStatusBarDark(true);
                AppController.getInstance().pushView(new ProfileEditView(SettingsView.this.getContext()),
                        new ActivityRouter.DefaultTransition());
            }
        });
        return item;
    }

    @NonNull
    private ArrowItemView getPrivacyItem() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "隐私设置");
        item.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Without a bound phone the user is sent to the profile; only with one is the
                // privacy page pushed, with no transition.
                if (!UserManager.getInstance().isPhoneBound()) {
                    UserManager.getInstance().openProfile();
                } else {
                    AppController.getInstance().pushView(new PrivacySettingView(SettingsView.this.getContext()),
                            (ActivityRouter.Transition) null);
                }
            }
        });
        return item;
    }

    @NonNull
    private ArrowItemView getNotificationItem() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "开启消息通知");
        item.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The row stays after notifications are turned on elsewhere, so a later tap checks
                // again and shows a success toast instead of opening the notification settings.
                if (NotificationHelper.isNotificationEnabled()) {
                    StringUtils.showToast(SettingsView.this.getContext(), "开启成功");
                } else {
                    NotificationHelper.openNotificationSettings(SettingsView.this.getContext());
                }
            }
        });
        return item;
    }

    @NonNull
    private ArrowItemView getAboutItem() {
        ArrowItemView item = new ArrowItemView(this.getContext(), 0, "关于聊点");
        item.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                AppController.getInstance().pushView(new AboutView(SettingsView.this.getContext()),
                        (ActivityRouter.Transition) null);
            }
        });
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The page always takes the full spec sizes, whatever the mode.
        this.setMeasuredDimension(width, height);
        LayoutUtil.measure(this.titleBar, width, 0);
        // Height is the page height minus the bar height plus the shadow height; for a 1000 px
        // page, a 120 px bar and a 10 px shadow, the scroll view gets 890 px.
        LayoutUtil.measure(this.scrollView, width, height - this.titleBar.getTitleBarHeight() + this.titleBar.getShadowHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        LayoutUtil.layout(this.titleBar, x, y);
        // Starting the scroll view one shadow height above the bar's measured bottom lets content
        // pass under the shadow; onMeasure added that height back.
        y += this.titleBar.getMeasuredHeight() - this.titleBar.getShadowHeight();
        LayoutUtil.layout(this.scrollView, x, y);
        int maxHeight = this.scrollView.getMeasuredHeight();
        y += maxHeight + LayoutUtil.dp(16);
    }

    /**
     * A full-width row 74 dp tall with one centred button. setExitMode or setLoginMode sets its
     * text and click action, and getLogoutItem calls exactly one of them.
     */
    class LogoutView extends ViewGroup {
        TextView actionButton;

        public LogoutView(Context context) {
            super(context);
            this.actionButton = new TextView(context);
            this.actionButton.setTextColor(Color.WHITE);
            this.actionButton.setTextSize(16);
            this.actionButton.setBackgroundResource(R.drawable.hightlight_compose_button);
            this.actionButton.setGravity(Gravity.CENTER);
            this.addView(this.actionButton);
        }

        public void setExitMode() {
            this.actionButton.setText("退出");
            this.actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogoutView.this.showLogoutDialog();
                }
            });
        }

        public void setLoginMode() {
            this.actionButton.setText("登录");
            this.actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().showLogin();
                }
            });
        }

        /**
         * Only builds and shows the confirmation; sign-out happens when the dialog's action button
         * is pressed.
         */
        public void showLogoutDialog() {
            DialogBuilder builder = new DialogBuilder(this.getContext());
            builder.getActionButton().setText("退出登录");
            builder.getActionButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastDoubleClick()) {
                        return;
                    }
                    // Order: sign out, close the dialog, toast, clear all settings and the
                    // login-by-action flag, clear account data, then open the splash activity and
                    // finish this one. The final cast requires this view's context to be an
                    // Activity.
                    UserManager.getInstance().logout();
                    AppController.getInstance().dismissDialog();
                    AppController.getInstance().showToast("已退出登录");
                    Setting.clearAll(LogoutView.this.getContext());
                    UserManager.getInstance().setLoginedByAction(false);
                    AccountDataCleaner.clear(WaApplication.getInstance());
                    LogoutView.this.getContext().startActivity(new Intent(LogoutView.this.getContext(), SplashActivity.class));
                    ((Activity) LogoutView.this.getContext()).finish();
                }
            });

            int padding = ViewLayoutUtils.dpToPx(this.getContext(), 16);
            LinearLayout dialogBody = new LinearLayout(this.getContext());
            dialogBody.setOrientation(LinearLayout.VERTICAL);
            // Side padding is twice the vertical padding: 32 dp left and right, 16 dp top and
            // bottom.
            dialogBody.setPadding(padding * 2, padding, padding * 2, padding);

            TextView title = new TextView(this.getContext());
            title.setText("提示");
            title.setTextSize(22);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(LogoutView.this.getResources().getColor(R.color.colorTextApp));
            dialogBody.addView(title);

            TextView reason = new TextView(this.getContext());
            reason.setText("退出登录将清除所有数据哟~");
            reason.setLineSpacing(0, 1.428f);
            reason.setTextSize(16);
            reason.setGravity(Gravity.CENTER);
            reason.setPadding(0, ViewLayoutUtils.dpToPx(this.getContext(), 32), 0, ViewLayoutUtils.dpToPx(this.getContext(), 16));
            reason.setTextColor(LogoutView.this.getResources().getColor(R.color.colorTextTip));
            dialogBody.addView(reason);

            builder.setContentView(dialogBody);
            AppController.getInstance().showDialog(builder, (DialogCallback.Listener) null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The button has a fixed 270 by 42 dp size whatever the row's width, and the row
            // height is fixed at 74 dp.
            LayoutUtil.measure(this.actionButton, LayoutUtil.dp(270), LayoutUtil.dp(42));
            this.setMeasuredDimension(width, LayoutUtil.dp(74));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centred in both directions; in a row 360 dp wide the button sits at (360 - 270) / 2
            // = 45 dp from the left and (74 - 42) / 2 = 16 dp from the top.
            LayoutUtil.layout(this.actionButton, (this.getMeasuredWidth() - this.actionButton.getMeasuredWidth()) / 2, (this.getMeasuredHeight() - this.actionButton.getMeasuredHeight()) / 2);
        }
    }
}
