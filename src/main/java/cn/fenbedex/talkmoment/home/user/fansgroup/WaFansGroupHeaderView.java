/*
 * Builds the header of a fan group's page as a hand-measured ViewGroup: background, avatar, title,
 * intro, count chips, an optional location line, a horizontal list of child groups, an admin bar
 * and a subscribe switch. The constructor creates every child and wires the edit actions, then
 * refreshViews copies the shared groupModel into the views. Owner, admin and whitelisted edits
 * update groupModel, send the change through FansGroupManager, call notifyChanged and redraw.
 * onMeasure adds the visible optional rows to a fixed base height, and onLayout stacks those rows
 * upward from the bottom edge. Image uploads are tagged with browseKey so that detaching the view
 * cancels them.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.TextMeasureUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.group.ChatGroupPage;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.ViewFinder;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.NearbyLocationView;
import cn.fenbedex.talkmoment.widget.ActionSheet2;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MessageManager;
import unnamed.DialogBuilder;
import unnamed.DialogCallback;
import unnamed.ActivityRouter;
import unnamed.InputDialog;
import unnamed.UrlUtils;
import unnamed.EventTracker;
import unnamed.PrefBoolean;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.ImageRequestManager;
import unnamed.CircleTransform;
import unnamed.OnSafeClickListener;
import unnamed.UploadCallback;
import unnamed.QiniuUploader;
import unnamed.UserCallbacks;
import unnamed.UserManager;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestOptions;

public class WaFansGroupHeaderView extends ViewGroup {
    /**
     * Shared with the caller and never replaced: updateModel and reloadModel copy into it with
     * copyFrom, so the Observer added in the constructor stays attached to the same object.
     */
    private final FansGroupModel groupModel;
    private final ImageView backgroundImage;
    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView actionButton;
    private final FansSettingView switchView;
    private TextView expView;
    private TextView descView;
    private TextView contentCountView;
    private TextView memberCountView;
    private TextView childCountView;

    private TextView locationView;
    private ImageView locationIcon;
    private String locationText;
    /**
     * Base header height before any optional rows are added in onMeasure; the avatar, title, intro
     * and count chips are all placed inside it.
     */
    private int headerHeight;
    private int infoHeight;
    private int avatarSize;
    private int smallPadding;

    private int sidePadding;
    private int countHeight;
    private WaRecycleView<FansGroupModel> childGroupList;
    /**
     * Tag passed to both image pickers and later to cancelByTag, so every upload started from this
     * header can be cancelled as a group.
     */
    private String browseKey = QiniuUploader.getInstance().generateRequestId();
    private UserCallbacks.AvatarListener avatarListener;
    /**
     * Holds the ids of groups whose subscribe switch has already been offered, as one
     * comma-terminated string such as "12,34,". addBrowsedGroup and isBrowsed read and write it.
     */
    private PrefBoolean browsedGroups = new PrefBoolean(getContext(),"app_browsed_group_array", 0, "");

    public WaFansGroupHeaderView(Context context, final FansGroupModel model) {
        super(context);

        setBackgroundColor(Color.WHITE);
        groupModel = model;

        headerHeight = LayoutUtil.dp(171);
        avatarSize = LayoutUtil.dp(62);
        infoHeight = LayoutUtil.dp(70);
        countHeight = LayoutUtil.dp(18);
        smallPadding = LayoutUtil.dp(12);
        sidePadding = LayoutUtil.dp(16);

        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A tap only does something for the owner, an admin or a whitelisted user; everyone else
        // gets no menu.
        backgroundImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(model.isOwner() || model.isAdmin() || FansGroupManager.getInstance().isWhitelistedUser()) {
                    ActionSheet2 actionSheet2 = new ActionSheet2(getContext());
                    actionSheet2.setList(new String[]{"更换圈子背景"});
                    actionSheet2.setSelectListener(new ActionSheet2.PopupSelectListener() {
                        @Override
                        public void onSelect(int position, String item) {
                            if (position == 0) {
                                // Only the camera permission is checked. If it is missing, camera
                                // and storage are both requested and this tap ends there, so the
                                // user has to choose the menu item again once the grant is in
                                // place.
                                if(!hasPermission(Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                                } else {
                                    // Compression is requested for the picked image. onUploaded
                                    // gets the uploaded path, which then becomes the group's
                                    // background URL.
                                    QiniuUploader.getInstance().pickImages(getContext(), new UploadCallback() {
                                        @Override
                                        public boolean needsCompression() {
                                            return true;
                                        }

                                        @Override
                                        public void onUploaded(String path) {
                                            // The model is updated and observers are notified
                                            // before the server call returns, so the new
                                            // background shows at once whether or not
                                            // setGroupBackground succeeds.
                                            groupModel.backgroundUrl = path;
                                            FansGroupManager.getInstance().setGroupBackground(path, groupModel.groupId);
                                            groupModel.notifyChanged();
                                            refreshViews();
                                        }
                                    }, browseKey);
                                }
                            }
                        }
                    });
                    actionSheet2.show();
                }
            }
        });

        // Translucent black fill behind the image, visible while no bitmap has loaded or where a
        // bitmap does not cover the view.
        backgroundImage.setBackgroundColor(0x66000000);
        addView(backgroundImage);

        avatarView = new BorderImageView(context);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editors get a one-item menu to replace the avatar. Other users instead get a
                // message built from the current avatar URL.
                if(model.isOwner() || model.isAdmin() || FansGroupManager.getInstance().isWhitelistedUser()) {
                    ActionSheet2 actionSheet2 = new ActionSheet2(getContext());
                    actionSheet2.setList(new String[]{"更换圈子头像"});
                    actionSheet2.setSelectListener(new ActionSheet2.PopupSelectListener() {
                        @Override
                        public void onSelect(int position, String item) {
                            if (position == 0) {
                                if(!hasPermission(Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                                } else {
                                    QiniuUploader.getInstance().pickImages(getContext(), new UploadCallback() {
                                        @Override
                                        public boolean needsCompression() {
                                            return true;
                                        }

                                        @Override
                                        public void onUploaded(String path) {
                                            // Beyond the steps taken for the background, an avatar
                                            // change also refreshes the main page view and clears
                                            // FansGroupManager's cached host group, since those
                                            // hold the old avatar too.
                                            groupModel.avatarUrl = path;
                                            FansGroupManager.getInstance().setGroupAvatar(path, groupModel.groupId);
                                            groupModel.notifyChanged();
                                            refreshViews();
                                            AppController.getInstance().mainPage.getMainView().refresh();
                                            FansGroupManager.getInstance().clearHostGroup();
                                        }
                                    }, browseKey);
                                }
                            }
                        }
                    });
                    actionSheet2.show();
                } else {
                    // The JSON is built by string concatenation with the URL as the "src" value. A
                    // URL that contains a double quote would therefore produce malformed JSON.
                    FireworksImageModel fireworksImageModel = new FireworksImageModel("{\"src\": " + "\"" + groupModel.avatarUrl + "\"}");
                    MessageManager.getInstance().sendMessage(fireworksImageModel);
                }
            }
        });

        addView(avatarView);


        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setText(model.name);
        titleView.setSingleLine();
        titleView.setShadowLayer(10, 5, 5, Color.BLACK);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // setShadowLayer keeps only the most recent shadow, so this lighter shadow from
        // applyShadow replaces the black one set a few lines above.
        applyShadow(titleView);


        addView(titleView);

        actionButton = new TextView(getContext());
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(12);
        actionButton.setBackgroundResource(R.drawable.follow_item_bg_btn);
        actionButton.setSingleLine();
        actionButton.setEllipsize(TextUtils.TruncateAt.END);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(LayoutUtil.dpScaled(12), 0, LayoutUtil.dpScaled(12), 0);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fast repeat tap is dropped, and a user without a bound phone is sent to the
                // profile page instead of any chat.
                if (StringUtils.isFastClick()) {
                    return;
                }
                if (!UserManager.getInstance().isPhoneBound()) {
                    UserManager.getInstance().openProfile();
                    return;
                }
                // The button's own label decides the action. The private-chat label is set
                // whenever the group has a host uid, so hosted groups open a one-to-one chat with
                // the host and the rest open the group chat.
                if ("私聊".equals(actionButton.getText())) {
                    EventTracker.getInstance().trackEvent(getContext(), "fanquan_timeline_chat");
                    TalkManager.getInstance().openPrivateChat(getContext(), groupModel.hostUid, groupModel.name, groupModel.avatarUrl);
                }
                else if (groupModel.joined) {
                    ChatGroupPage chatGroupPage = new ChatGroupPage(getContext(), groupModel.groupId, groupModel.name, groupModel.roomExpertCount);
                    AppController.getInstance().pushPage(chatGroupPage);
                } else {
                    StringUtils.showToast(getContext(), "请先加入该圈子");
                    // A non-member is told to join first and the group is opened. If the error
                    // callback runs, the enclosing FansGroupTimelineView, when there is one,
                    // reloads this group's membership.
                    FansGroupManager.getInstance().openGroupWithCallback(getContext(), groupModel, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            View view = ViewFinder.findParent(WaFansGroupHeaderView.this, FansGroupTimelineView.class);
                            if (view instanceof FansGroupTimelineView) {
                                ((FansGroupTimelineView) view).refreshMembership(groupModel.groupId);
                            }
                        }
                    });
                }
            }
        });

        // A hosted group shows the private-chat label, but the button is hidden when the host is
        // the current user. Groups without a host show the discussion-group label.
        if (groupModel.hostUid != 0) {
            if (groupModel.hostUid == UserManager.getInstance().getUserId()) {
                actionButton.setVisibility(View.GONE);
            }
            actionButton.setText("私聊");
        }
        else {
            actionButton.setText("讨论组");
        }
        addView(actionButton);

        descView = new TextView(context);
        descView.setTextColor(0xccffffff);
        descView.setSingleLine();
        descView.setEllipsize(TextUtils.TruncateAt.END);
        descView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner, admins and whitelisted users can edit the intro. The dialog
                // opens pre-filled with the current intro.
                if(model.isOwner() || model.isAdmin() || FansGroupManager.getInstance().isWhitelistedUser()) {
                    final InputDialog inputDialog = AppController.getInstance().showInputDialog(getContext(), groupModel.intro, (DialogCallback.Listener) null);
                    inputDialog.setHint("修改圈子简介");
                    inputDialog.getActionButton().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entered text is stored as given, so an empty entry clears the
                            // intro and refreshViews then shows the placeholder line. The local
                            // model is updated before setGroupDesc sends the change.
                            String desc = inputDialog.getText();
                            groupModel.intro = desc;
                            groupModel.notifyChanged();
                            refreshViews();
                            FansGroupManager.getInstance().setGroupDesc(desc, groupModel.groupId);
                            AppController.getInstance().refreshMainView();
                            inputDialog.dismiss();
                        }
                    });
                }
            }
        });

        applyShadow(descView);
        addView(descView);

        expView = new TextView(context);
        expView.setTextColor(Color.WHITE);
        expView.setTextSize(12);
        expView.setBackgroundResource(R.drawable.fansgroup_info_item_bg);
        expView.setGravity(Gravity.CENTER_VERTICAL);
        expView.setPadding(LayoutUtil.dp(6), 0, LayoutUtil.dp(6), 0);
        // The experience chip starts GONE and refreshViews only sets its text, so the count row
        // begins at the content chip unless the chip's visibility is changed.
        expView.setVisibility(GONE);
        addView(expView);

        memberCountView = new TextView(context);
        memberCountView.setTextColor(Color.WHITE);
        memberCountView.setTextSize(12);
        memberCountView.setBackgroundResource(R.drawable.fansgroup_info_item_bg);
        memberCountView.setGravity(Gravity.CENTER_VERTICAL);
        memberCountView.setPadding(LayoutUtil.dp(6), 0, LayoutUtil.dp(6), 0);
        addView(memberCountView);

        childCountView = new TextView(context);
        childCountView.setTextColor(Color.WHITE);
        childCountView.setTextSize(12);
        childCountView.setBackgroundResource(R.drawable.fansgroup_info_item_bg);
        childCountView.setGravity(Gravity.CENTER_VERTICAL);
        childCountView.setPadding(LayoutUtil.dp(6), 0, LayoutUtil.dp(6), 0);
        addView(childCountView);

        contentCountView = new TextView(context);
        contentCountView.setTextColor(Color.WHITE);
        contentCountView.setTextSize(12);
        contentCountView.setBackgroundResource(R.drawable.fansgroup_info_item_bg);
        contentCountView.setGravity(Gravity.CENTER_VERTICAL);
        contentCountView.setPadding(LayoutUtil.dp(6), 0, LayoutUtil.dp(6), 0);
        addView(contentCountView);

        locationIcon = new ImageView(context);
        locationIcon.setBackgroundResource(R.drawable.fansgroup_location_icon);
        addView(locationIcon);

        JSONObject jsonObject = model.extra;

        locationText = "";
        locationView = new TextView(context);
        locationView.setTextColor(Color.WHITE);
        locationView.setTextSize(12);

        // locationText has just been set to "", so the location icon and text start hidden. They
        // become visible only after a non-empty place comes back from NearbyLocationView.
        if (locationText==null || locationText.equals("")) {
            locationIcon.setVisibility(GONE);
            locationView.setVisibility(GONE);
        }
        else {
            locationView.setText(locationText);
            locationIcon.setVisibility(VISIBLE);
            locationView.setVisibility(VISIBLE);
        }

        locationView.setGravity(Gravity.CENTER_VERTICAL);
        locationView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Unlike the other edit actions, whitelisted users are not included here: only the
                // owner or an admin can set a location.
                if(model.isOwner() || model.isAdmin()) {
                    LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsOpen = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // With GPS off, a dialog asks the user to turn on location. Its error callback
                    // opens the system location settings and falls back to the general settings
                    // screen when the first is missing; a second failure is ignored.
                    if (!gpsOpen) {
                        final DialogBuilder dialogBuilder = AppController.getInstance().getDialogBuilder();
                        if (dialogBuilder == null) {
                            return ;
                        }
                        dialogBuilder.setMessage("开启定位服务，获取精准定位").setErrorCallback(new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                try {
                                    getContext().startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    try {
                                        getContext().startActivity(intent);
                                    } catch (Exception exc) {

                                    }
                                }
                            }
                        }).show();
                    } else {

                        // The permission request runs only when neither the fine nor the coarse
                        // permission is granted; either one alone is enough to open the place
                        // picker.
                        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
                        } else {
                            NearbyLocationView nearbyLocationView = new NearbyLocationView(context, groupModel);
                            nearbyLocationView.setListener(new ResultCallback2<LocationModel>() {
                                @Override
                                public void onResult(LocationModel result) {
                                    // The picked name replaces the label, and requestLayout is
                                    // needed because onMeasure sizes the label from its text
                                    // width. An empty name hides both the icon and the label
                                    // again.
                                    locationView.setText(result.getName());
                                    locationView.requestLayout();
                                    if (result.getName().equals("")) {
                                        locationIcon.setVisibility(GONE);
                                        locationView.setVisibility(GONE);
                                    } else {
                                        locationIcon.setVisibility(VISIBLE);
                                        locationView.setVisibility(VISIBLE);
                                    }
                                }
                            });
                            AppController.getInstance().pushPage(nearbyLocationView);
                        }
                    }
                }
            }
        });

        addView(locationView);


        // Horizontal strip of child groups. Each row is a ChildGroupItem bound to one
        // FansGroupModel.
        childGroupList = new WaRecycleView<FansGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                return new ChildGroupItem(getContext());
            }
        };

        childGroupList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        childGroupList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The item's index is found by looking its model up in the adapter, so the first
                // child gets a wider left inset (14) than the rest (8). A model that appears twice
                // in the list would get the index of its first occurrence.
                int position = childGroupList.getAdapter().indexOf((FansGroupModel) ((WaBaseRecycleItem) view).mModel);
                if (position == 0) {
                    outRect.left = LayoutUtil.dpScaled(14);
                } else {
                    outRect.left = LayoutUtil.dpScaled(8);
                }
            }
        });

        // The strip is filled once, here. The relations' children are not reread by refreshViews,
        // although the child-count chip is.
        if (model.relations == null ||
            model.relations.children == null ||
            model.relations.children.size() == 0) {

            childGroupList.setVisibility(GONE);
        } else {
            childGroupList.getAdapter().addAll(model.relations.children);
            childGroupList.setVisibility(VISIBLE);
        }

        addView(childGroupList);

        if (model.isOwner() || model.isAdmin()) {
            // For the owner or an admin, a change to the current user's avatar loads that new URL
            // into the background image while the header is attached.
            avatarListener = new UserCallbacks.AvatarListener() {
                @Override
                public void onAvatarChanged(String url) {
                    loadBackground(url);
                }
            };
        }

        adminView = new AdminView(getContext());
        adminView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isFastClick()) {
                    return;
                }
                if (!UserManager.getInstance().isPhoneBound()) {
                    UserManager.getInstance().openProfile();
                    return;
                }
                // Members open the group detail page. When that page finishes, observers are told
                // only if the user is no longer a member, and the admin bar reloads in either
                // case.
                if (groupModel.joined) {
                    EventTracker.getInstance().trackEvent(context, "fanquan_timeline_admin_click");
                    FansGroupDetailView2 detailView = new FansGroupDetailView2(getContext(), model);
                    detailView.setFansGroupHeader(WaFansGroupHeaderView.this);
                    AppController.getInstance().pushPage(detailView, new ActivityRouter.Callback() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            if (!groupModel.joined) {
                                groupModel.notifyChanged();
                            }
                            adminView.reload();
                        }
                    });
                } else {
                    StringUtils.showToast(getContext(),"请先加入该圈子");
                    FansGroupManager.getInstance().openGroupWithCallback(getContext(), groupModel, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            View view = ViewFinder.findParent(WaFansGroupHeaderView.this, FansGroupTimelineView.class);
                            if (view instanceof FansGroupTimelineView) {
                                ((FansGroupTimelineView) view).refreshMembership(groupModel.groupId);
                            }
                        }
                    });
                }
            }
        });
        adminView.setFansgroupModel(model);
        addView(adminView);
        // The admin bar starts visible, and onMeasure and onLayout skip it while it is GONE.
        adminView.setVisibility(VISIBLE);
        // The admin data is fetched here only when AppController.isReady is false. Otherwise the
        // bar shows what setFansgroupModel has just read from the passed model.
        if (!AppController.isReady) {
            adminView.reload();
        }

        // A host object whose "uid" is non-zero hides the admin bar. optInt returns 0 for a
        // missing key, so a host object without a uid leaves the bar shown.
        if (groupModel.hostJson != null && groupModel.hostJson.optInt("uid") != 0) {
            adminView.setVisibility(GONE);
        }

        switchView = new FansSettingView(getContext(), 0);


        // Each notifyChanged on the model resyncs the switch. Once the state is 1 the switch is
        // hidden, and nothing here shows it again.
        model.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                switchView.setChecked(groupModel.switchState == 1);
                if (groupModel.switchState == 1) {
                    switchView.setVisibility(GONE);
                }
            }
        });
        switchView.setChecked(groupModel.switchState == 1);
        switchView.setOnSwitchListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This guard stops the loop that programmatic setChecked calls would cause. The
                // observer and the rollback below both set the switch to match
                // groupModel.switchState, so the listener sees no change and sends no request.
                if (groupModel.switchState == (b ? 1 : 0)) {
                    return;
                }
                FansGroupManager.setSubscribe(groupModel.groupId, b, new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer errCode) {
                        // On a non-zero error code the switch is flipped back on the UI thread.
                        // switchState was left unchanged, so that flip passes the guard above
                        // without a second request.
                        if (errCode != 0) {
                            AppController.getInstance().runOnUiThread(new DelayedTask() {
                                @Override
                                public void run() {
                                    switchView.setChecked(!switchView.isChecked());
                                }
                            });
                        }
                        else {
                            // The stored state is taken from the switch itself at callback time,
                            // not from the value b that was sent.
                            groupModel.switchState = switchView.isChecked() ? 1 : 0;
                        }
                    }
                });
            }
        });

        addView(switchView);
        // A member sees the switch only the first time this group's header is built for them, and
        // that visit is recorded at once. Hosts and non-members never see it.
        if (model.joined) { // 判断是否是群成员
            if (isBrowsed() || FansGroupManager.getInstance().isCurrentUserHost(model)) {
                switchView.setVisibility(GONE);
            }
            else {
                addBrowsedGroup();  // 添加到已浏览
                switchView.setVisibility(VISIBLE);        // 开启切换
            }
        }
        else {
            // 默认不开启
            switchView.setVisibility(GONE);
        }

        refreshViews();
    }

    private void addBrowsedGroup() {
        String temp = browsedGroups.getValue();
        // Appends the id with a trailing comma. Nothing here checks for duplicates, and the
        // constructor calls this only after isBrowsed has returned false.
        browsedGroups.setValue(temp + groupModel.groupId + ",");
    }

    private boolean isBrowsed() {
        String temp = browsedGroups.getValue();
        if (StringUtils.isEmpty(temp)) {
            return false;
        }

        // split drops trailing empty strings, so "12,34," gives ["12", "34"]. The empty check
        // skips any blank entries that remain, for example from ",,".
        String[] groupIds = temp.split(",");
        for(String id: groupIds) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            if (id.equals(groupModel.groupId)) {
                return true;
            }
        }
        return false;
    }

    private void applyShadow(TextView tv) {
        // Soft shadow of radius dp(2) offset by dp(1), in black at about 20% opacity, so the white
        // text stays readable over light backgrounds.
        tv.setShadowLayer(LayoutUtil.dp(2), LayoutUtil.dp(1), LayoutUtil.dp(1), 0x33000000);
    }

    private boolean hasPermission(@NonNull String permission) {
        return (ActivityCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    public void updateModel(FansGroupModel model) {
        // Copies into the existing model rather than replacing it, which keeps the observer bound.
        // Unlike reloadModel, it does not call notifyChanged.
        groupModel.copyFrom(model);
        refreshViews();
    }

    private void refreshViews() {
        // Fills every view from groupModel. It is called after each local edit, after updates, and
        // at the end of the constructor, so it must be cheap to repeat.
        String backgroundUrl = groupModel.backgroundUrl;
        String avatarUrl = groupModel.avatarUrl;
        if (StringUtils.isEmpty(avatarUrl)) {
            // An empty avatar URL falls back to a fixed default image URL, whereas an empty
            // background uses a bundled drawable and loads nothing over the network.
            avatarUrl = "http://image.example/avatar/avatardefault_avatar.png";
        }
        if (StringUtils.isEmpty(backgroundUrl)) {
            backgroundImage.setImageResource(R.drawable.fansgroup_default_background);
        }
        else {
            loadBackground(backgroundUrl);
        }
        loadAvatar(avatarUrl);

        titleView.setText(groupModel.name);

        String desc = groupModel.intro;
        // isEmpty is called directly on intro, so intro must be non-null here. An empty intro
        // shows the placeholder text.
        if (desc.isEmpty()) {
            descView.setText("这个圈子还没有简介");
        }
        else {
            descView.setText(desc);
        }

        String text = "成员  " + formatCount(groupModel.memberCount);
        memberCountView.setText(text);

        // A group with no relations counts as zero children, and a zero count hides the child
        // chip. onLayout still places that chip, but a GONE view is not drawn.
        int childGroupCount = groupModel.relations == null ? 0 : groupModel.relations.childCount;
        if (childGroupCount == 0) {
           childCountView.setVisibility(GONE);
        }
        else {
            childCountView.setVisibility(VISIBLE);
            text = "子圈  " + formatCount(childGroupCount);
            childCountView.setText(text);
        }

        if (groupModel.contentCount == 0) {
            text = "无内容~";
        }
        else {
            text = "内容 " + formatCount(groupModel.contentCount);
        }
        contentCountView.setText(text);

        // The experience text is cleared before the score is fetched, so an earlier value does not
        // linger. Without a hostUser, or when hostUid is not positive, the text stays empty.
        expView.setText("");
        if (groupModel.hostUser == null) {
            return ;
        }

        if (groupModel.hostUid > 0) {
            FansGroupManager.getInstance().loadUserScore(groupModel.hostUid, new ResultCallback2() {
                @Override
                public void onResult(Object result) {
                    if (null == result) {
                        return ;
                    }
                    // A null result is ignored. Any other result must be a ScoreInfo, or the cast
                    // throws.
                    ScoreInfo scoreInfo = (ScoreInfo)result;
                    setItemData(scoreInfo);
                }
            });
        }
    }

    public void setItemData(ScoreInfo scoreInfo) {
        // Sets only the chip's text. Its visibility, and so whether the count row shifts right to
        // make room, is decided elsewhere.
        expView.setText("经验值 " + scoreInfo.getScore());
    }

    public void setItemJSONData(Object jsonData) {
        // The argument must be a JSONObject. FansGroupManager handles it first and then parses it
        // into the ScoreInfo that is shown.
        JSONObject json = (JSONObject)jsonData;
        FansGroupManager.getInstance().handleScore(json);
        setItemData(FansGroupManager.getInstance().parseScore(json));
    }

    public String formatCount(int count) {
        // Values strictly above 10000 are shown in units of ten thousand with integer division:
        // 25000 gives "2万" and 19999 gives "1万", while exactly 10000 prints as "10000".
        if (count > 10000) {
            return count/10000 + "万";
        }
        return "" + count;
    }

    private void loadBackground(String url) {

        // Center-cropped to fill the header, with the default background drawable shown while
        // loading. This is also the loader used by the avatar listener.
        ImageRequestOptions options = new ImageRequestOptions().options(ImageOptions.defaultOptions).centerCrop().placeholder(R.drawable.fansgroup_default_background);
        ImageLoader.with(getContext()).load(url).apply(options).into(backgroundImage);
    }

    private void loadAvatar(String url) {
        // Skips loading when the URL is empty or there is no network, so the image view keeps
        // whatever it last showed. The URL is normalized, and the image is cropped to a circle of
        // avatarSize.
        if (TextUtils.isEmpty(url)) {
            return ;
        }
        if (StringUtils.isNetworkUnavailable(getContext())) {
            return;
        }
        url = UrlUtils.normalizeUrl(url);
        ImageRequestOptions options = new ImageRequestOptions().placeholder(R.drawable.avatardefault_avatar).options(ImageOptions.defaultOptions).transform(new CircleTransform(WaApplication.appContext, avatarSize));
        ImageLoader.with(getContext()).load(url).apply(options).into(avatarView);
    }

    public void recycleImages() {
        // Cancels the pending loads for the background, the avatar and the admin avatars. Each
        // call cancels by target view.
        ImageRequestManager.cancel(backgroundImage);
        ImageRequestManager.cancel(avatarView);
        adminView.avatarRow.recycleAvatars();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (avatarListener != null) {
            UserManager.getInstance().addAvatarListener(avatarListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any upload tagged with browseKey, the tag passed with both image pickers in this
        // view, and stops the avatar listener until the header is attached again.
        super.onDetachedFromWindow();
        QiniuUploader.getInstance().cancelByTag(browseKey);
        if (avatarListener != null) {
            UserManager.getInstance().removeAvatarListener(avatarListener);
        }
    }

    /**
     * Assigned in the constructor. recycleImages and both layout passes read it, so they depend on
     * construction having finished.
     */
    private AdminView adminView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent, and the height is computed: it starts at headerHeight
        // and grows by each visible optional row. The height spec passed in is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = headerHeight;

        LayoutUtil.measureView(avatarView, avatarSize, avatarSize);
        // The title may use the full width minus dp(204), measured AT_MOST so that short names
        // keep their natural width. A height spec of 0 means UNSPECIFIED.
        int maxTitleWidth = width - LayoutUtil.dp(204);
        titleView.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth,
            MeasureSpec.AT_MOST), 0);
        if (actionButton.getVisibility() == View.VISIBLE) {
            int actionButtonWidth = LayoutUtil.dpScaled(90);
            actionButton.measure(MeasureSpec.makeMeasureSpec(actionButtonWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(
                    LayoutUtil.dpScaled(22),
                    MeasureSpec.EXACTLY));
        }

        maxTitleWidth = LayoutUtil.dp(100);
        // The intro gets the width minus dp(146), counting the dp(16) margin, the dp(62) avatar, a
        // dp(12) gap and dp(56) on the right; the dp(100) value above is replaced before use.
        maxTitleWidth = width - LayoutUtil.dp(16 + 62 + 12 + 56);

        int measureHeight = LayoutUtil.dp(20);

        LayoutUtil.measureView(descView, maxTitleWidth, measureHeight);

        measureHeight = LayoutUtil.dp(18);
        // A width spec of 0 is UNSPECIFIED, so each chip takes the width of its text plus padding,
        // at an exact height of dp(18).
        expView.measure(0, MeasureSpec.makeMeasureSpec(
            measureHeight,
            MeasureSpec.EXACTLY));

        contentCountView.measure(0, MeasureSpec.makeMeasureSpec(
            measureHeight,
            MeasureSpec.EXACTLY));

        memberCountView.measure(0, MeasureSpec.makeMeasureSpec(
            measureHeight,
            MeasureSpec.EXACTLY));


        childCountView.measure(0, MeasureSpec.makeMeasureSpec(
            measureHeight,
            MeasureSpec.EXACTLY));


        // The label is measured at exactly the pixel width of its text. That is why a newly picked
        // place name needs requestLayout before it shows correctly.
        int locationViewWidth = TextMeasureUtils.measureWidth(locationView.getPaint(), locationView.getText().toString());
        LayoutUtil.measureView(locationView, locationViewWidth, LayoutUtil.dp(17));
        LayoutUtil.measureView(locationIcon, LayoutUtil.dp(20), LayoutUtil.dp(20));
        // The location line adds dpScaled(19) to the height whenever either the icon or the label
        // is visible.
        if (locationView.getVisibility() == VISIBLE || locationIcon.getVisibility() == VISIBLE) {
            height += LayoutUtil.dpScaled(19);
        }

        if (childGroupList.getVisibility() == View.VISIBLE) {
            // For example, with the strip, the admin bar and no switch visible, and taking
            // dpScaled to equal dp, the height is 171 + 44 + 16 + 44 = 275 dp, because the admin
            // bar measures to its barHeight of dp(44).
            LayoutUtil.measureView(childGroupList, width, LayoutUtil.dpScaled(44));
            height += childGroupList.getMeasuredHeight();
            height += LayoutUtil.dpScaled(16);
        }

        if (adminView.getVisibility() == View.VISIBLE) {
            LayoutUtil.measureView(adminView, width, 0);
            height += adminView.getMeasuredHeight();
        }

        if (switchView.getVisibility() == View.VISIBLE) {
            switchView.measure(widthMeasureSpec, 0);
            height += switchView.getMeasuredHeight();
        }

        // The background is measured last, at the full computed height, so it sits behind every
        // row, including the optional ones.
        LayoutUtil.measureView(backgroundImage, width, height);


        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is placed at a fixed offset from the top-left, with no padding. The avatar's
        // top at dp(88) anchors the title, the action button and everything below them.
        LayoutUtil.layoutView(backgroundImage, 0, 0);

        int x = LayoutUtil.dp(16);
        int y = LayoutUtil.dp(88);
        LayoutUtil.layoutView(avatarView, x, y);

        // With the avatar at x dp(16) and dp(62) wide, the title starts at dp(90) and its top sits
        // dp(7) above the avatar's top.
        x = avatarView.getRight() + LayoutUtil.dp(12);
        y = avatarView.getTop() - LayoutUtil.dp(7);
        LayoutUtil.layoutView(titleView, x, y);

        // Right-aligned with a dpScaled(16) margin. The x value is computed even when the button
        // is hidden, but the button is placed only when visible.
        x = getMeasuredWidth() - LayoutUtil.dpScaled(16) - actionButton.getMeasuredWidth();
        y = avatarView.getTop() - LayoutUtil.dpScaled(6);
        if (actionButton.getVisibility() == View.VISIBLE) {
            LayoutUtil.layoutView(actionButton, x, y);
        }

        LayoutUtil.layoutView(descView,
                                titleView.getLeft(),
                              titleView.getBottom() + LayoutUtil.dp(3));


        // The chips line up from the title's left edge in this order: experience, content,
        // members, children, each followed by a dp(8) gap. The experience chip takes up space only
        // when it is visible.
        x = titleView.getLeft();
        y = descView.getBottom() + LayoutUtil.dpScaled(4);
        LayoutUtil.layoutView(expView, x, y);
        if (expView.getVisibility() == VISIBLE) {
            x += expView.getMeasuredWidth() + LayoutUtil.dp(8);
        }

        LayoutUtil.layoutView(contentCountView, x, y);

        x += contentCountView.getMeasuredWidth() + LayoutUtil.dp(8);
        LayoutUtil.layoutView(memberCountView, x, y);

        x += memberCountView.getMeasuredWidth() + LayoutUtil.dp(8);
        LayoutUtil.layoutView(childCountView, x, y);

        // The location label is right-aligned below the chips, and its icon sits dp(20) to its
        // left, dp(2) higher than the label.
        x = getMeasuredWidth() - LayoutUtil.getHorizontalMargin() - locationView.getMeasuredWidth();
        y = memberCountView.getBottom() + LayoutUtil.dp(10);
        LayoutUtil.layoutView(locationView, x, y);

        x = locationView.getLeft() - LayoutUtil.dp(20);
        y = memberCountView.getBottom() + LayoutUtil.dp(8);
        LayoutUtil.layoutView(locationIcon, x, y);

        x = 0;

        // The optional rows are placed from the bottom edge upward: the switch, then the admin bar
        // above it, then the child strip with a dpScaled(16) gap below it. This matches the
        // heights that onMeasure added.
        y = getMeasuredHeight();
        if (switchView.getVisibility() == View.VISIBLE) {
            y -= switchView.getMeasuredHeight();
            LayoutUtil.layoutView(switchView, x, y);
        }

        if (adminView.getVisibility() == View.VISIBLE) {
            y -= adminView.getMeasuredHeight();
            LayoutUtil.layoutView(adminView, x, y);
        }

        if (childGroupList.getVisibility() == View.VISIBLE) {
            y -= LayoutUtil.dpScaled(16) + childGroupList.getMeasuredHeight();

            LayoutUtil.layoutView(childGroupList, x, y);
        }
    }

    public void onOffsetChanged(int offset, int verticalOffset) {

    }

    public void reloadModel() {
        // Fetches the group again. On error or a null model nothing changes; otherwise the data is
        // copied into the shared model, observers are notified and the header is redrawn.
        FansGroupManager.getInstance().fetchGroup(groupModel.groupId, new ResultCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel model) {
                if (e != null || model == null) {
                    return ;
                }
                groupModel.copyFrom(model);
                groupModel.notifyChanged();
                refreshViews();
            }
        });
    }

    /**
     * Translucent bar of fixed height dp(44) that lists the group's admins. It shows a label, a
     * row of avatars, the remaining-slot text and an arrow, and its margins come from the outer
     * sidePadding.
     */
    public class AdminView extends ViewGroup {

        private  int barHeight;
        private final TextView adminLabel;
        private final TextView remainText;
        private final ImageView arrowIcon;
        private final AvatarRow avatarRow;

        public AdminView(Context context) {
            super(context);
            setBackgroundColor(0x33000000);

            barHeight = LayoutUtil.dp(44);
            adminLabel = new TextView(context);
            adminLabel.setText("管理员");
            adminLabel.setTextColor(Color.WHITE);
            adminLabel.getPaint().setFakeBoldText(true);
            adminLabel.setTextSize(14);
            addView(adminLabel);

            avatarRow = new AvatarRow(context);
            addView(avatarRow);

            remainText = new TextView(context);
            remainText.setTextSize(12);
            remainText.setTextColor(0x99ffffff);
            addView(remainText);

            arrowIcon = new ImageView(context);
            arrowIcon.setImageResource(R.drawable.arrow_right_icon);
            addView(arrowIcon);
            // mutate gives this icon its own drawable state, so the white tint does not spread to
            // other uses of the same drawable.
            Drawable drawable = arrowIcon.getDrawable().mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            arrowIcon.setImageDrawable(drawable);
        }

        public void setFansgroupModel(final FansGroupModel model) {
            if (model == null)
                return;
            // Each entry in auditors becomes one avatar in the row. Any exception while parsing,
            // including a missing array, leaves both the remaining-slot text and the avatars as
            // they were.
            JSONArray imageArray = model.auditors;
            ArrayList<WaUserInfoModel> users = new ArrayList<>();
            try {
                for (int i = 0; i < imageArray.length(); i++) {
                    JSONObject jsonObject = imageArray.getJSONObject(i);
                    users.add(new WaUserInfoModel(jsonObject));
                }
                String remain = "位子已满";
                int remainCount = model.remainAuditorCount;
                // A positive count shows "还剩N个名额"; zero or a negative count keeps the full label.
                if (remainCount > 0) {
                    remain = "还剩" + remainCount + "个名额";
                }
                remainText.setText(remain);
                avatarRow.setMembers(users);
            } catch (Exception e){
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The bar is always barHeight tall. The label, the remaining text and the arrow
            // measure at their natural sizes, and the avatar row gets the width that is left.
            int height = barHeight;

            adminLabel.measure(0, 0);
            remainText.measure(0, 0);
            arrowIcon.measure(0, 0);

            // The row's width is the bar width minus the label, both side paddings, the remaining
            // text, the arrow and dp(13).
            int avatarWidth = width - adminLabel.getMeasuredWidth()
                            - WaFansGroupHeaderView.this.sidePadding * 2
                            - remainText.getMeasuredWidth()
                            - arrowIcon.getMeasuredWidth()
                            - LayoutUtil.dp(13);
            LayoutUtil.measureView(avatarRow, avatarWidth, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Left to right: the label, then the avatar row after one more sidePadding. Right to
            // left: the arrow at the right padding, then the remaining text dp(3) to its left.
            // Each child is centered vertically.
            int x = WaFansGroupHeaderView.this.sidePadding;
            int y = centerOffset(adminLabel);
            LayoutUtil.layoutView(adminLabel, x, y);

            x += (adminLabel.getMeasuredWidth() + WaFansGroupHeaderView.this.sidePadding);
            y = centerOffset(avatarRow);
            LayoutUtil.layoutView(avatarRow, x, y);


            x = getMeasuredWidth() - WaFansGroupHeaderView.this.sidePadding - arrowIcon.getMeasuredWidth();
            y = centerOffset(arrowIcon);
            LayoutUtil.layoutView(arrowIcon, x, y);

            x -= (remainText.getMeasuredWidth() + LayoutUtil.dp(3));
            y = centerOffset(remainText);
            LayoutUtil.layoutView(remainText, x, y);


        }

        private int centerOffset(View v){
            // Top offset that centers v in this bar. A view taller than the bar gets a negative
            // offset.
            return (getMeasuredHeight() - v.getMeasuredHeight()) / 2;
        }

        private void reload() {
            // Passes the fetched model, or null on failure, to setFansgroupModel, which ignores
            // null. The outer groupModel itself is not updated here.
            FansGroupManager.getInstance().fetchGroup(groupModel.groupId, new ResultCallback<FansGroupModel>() {
                @Override
                public void onResult(Exception e, FansGroupModel model) {
                    setFansgroupModel(model);
                }
            });
        }

        /**
         * Lays out admin avatars of dp(24) left to right at a step of dp(32), with a dp(8) gap.
         */
        class AvatarRow extends ViewGroup {
            private int avatarSize = LayoutUtil.dp(24);
            private int avatarSpacing = LayoutUtil.dp(8);

            public AvatarRow(Context context) {
                super(context);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // The height is fixed at avatarSize and the width is whatever the parent gives.
                int height = avatarSize;
                for (int i = 0; i < getChildCount(); ++i) {
                    View child = getChildAt(i);
                    LayoutUtil.measureView(child, avatarSize, avatarSize);
                    // Measuring stops once another slot would pass the width: with width dp(100)
                    // and a step of dp(32), the check fails at 64 and 96 and passes at 128, so
                    // children 0 to 2 are measured and later ones are skipped in this pass.
                    if ((avatarSize + avatarSpacing) * (i + 2) > width) {
                        break ;
                    }
                }
                setMeasuredDimension(width, height);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                int x = 0;
                // Every child is placed at the next step, whether or not it was measured, so
                // children beyond the width are laid out past the right edge.
                for (int i = 0; i < getChildCount(); ++i) {
                    LayoutUtil.layoutView(getChildAt(i), x, 0);
                    x += avatarSize + avatarSpacing;
                }
            }

            public void setMembers(ArrayList<WaUserInfoModel> users) {
                // Rebuilds the row from scratch, one ImageView per user, with no cap on the count.
                removeAllViews();

                for (int i = 0; i < users.size(); ++i) {
                    WaUserInfoModel user = users.get(i);
                    ImageView imageView = new ImageView(getContext());
                    loadMemberAvatar(user.getAvatar(), imageView);
                    addView(imageView);
                }
            }

            public void recycleAvatars() {
                // Cancels the pending load for each avatar view but keeps the views themselves.
                View child;
                for (int i = 0; i < getChildCount(); ++i) {
                    child = getChildAt(i);
                    if (child instanceof ImageView) {
                        ImageRequestManager.cancel(child);
                    }
                }
            }

            private void loadMemberAvatar(String url, ImageView imageView) {
                // A URL ending in the stock default avatar file name is swapped for the fixed
                // default image URL. No load is started while the network is unavailable.
                if (url.endsWith("default_avatar.jpeg")) {
                    url = "http://image.example/avatar/avatardefault_avatar.png";
                }
                if (StringUtils.isNetworkUnavailable(getContext())) {
                    return;
                }
                ImageRequestOptions options = new ImageRequestOptions().options(ImageOptions.defaultOptions).transform(new CircleTransform(WaApplication.appContext, avatarSize));
                ImageLoader.with(getContext()).load(url).apply(options).into(imageView);
            }
        }
    }

    /**
     * One tile in the child-group strip, dpScaled(120) by dpScaled(44). It shows a circular avatar
     * with a small child badge, the name, and the member count.
     */
    class ChildGroupItem extends WaBaseRecycleItem<FansGroupModel> {
        private final BorderImageView mAvatarView;
        private final TextView mName;
        private final TextView mMemberCount;
        private final ImageView mChildTag;
        private final int mWidth = LayoutUtil.dpScaled(120);
        private final int mHeight = LayoutUtil.dpScaled(44);
        private final int mAvatarSize = LayoutUtil.dpScaled(36);
        private final int mPadding = LayoutUtil.dpScaled(8);


        public ChildGroupItem(@NonNull Context context) {
            super(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0x1affffff);
            background.setCornerRadius(LayoutUtil.dpScaled(6));
            background.setStroke(LayoutUtil.dp(0.5f), 0x1ae5e5e5);
            setBackground(background);

            mAvatarView = new BorderImageView(context);
            addView(mAvatarView);

            mName = new TextView(context);
            mName.setTextSize(12);
            mName.setTextColor(Color.WHITE);
            mName.setEllipsize(TextUtils.TruncateAt.END);
            mName.setSingleLine();
            addView(mName);

            mMemberCount = new TextView(context);
            mMemberCount.setTextColor(0xbfffffff);
            mMemberCount.setTextSize(11);
            mMemberCount.setEllipsize(TextUtils.TruncateAt.END);
            mMemberCount.setSingleLine();
            addView(mMemberCount);

            mChildTag = new ImageView(context);
            mChildTag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mChildTag.setImageResource(R.drawable.child_group_bg);
            addView(mChildTag);

            setOnItemClickListener(new WaRecycleView.OnItemClickListener<FansGroupModel>() {
                @Override
                public void onItemClick(FansGroupModel model, View view) {
                    // Repeat taps are dropped; otherwise the tapped child group is opened by its
                    // id.
                    if (StringUtils.isFastClick()) {
                        return;
                    }
                    FansGroupManager.getInstance().enterGroupById(getContext(), model.groupId);
                }
            });
        }

        @Override
        protected void onModelChanged(FansGroupModel fansGroupModel) {
            mName.setText(fansGroupModel.name);
            int count = fansGroupModel.memberCount;
            String text = "成员" + count;
            // Same threshold as formatCount, but without the spaces: 12345 members give "成员1万" and
            // 9999 give "成员9999".
            if (count > 10000) {
                text = "成员" + count/10000 + "万";
            }
            mMemberCount.setText(text);
            String url = fansGroupModel.avatarUrl;
            updateAvatar(url);
        }

        private void updateAvatar(String url) {
            // An empty URL shows the default logo right away. With no network the previous image
            // is kept, because the load is skipped before the placeholder is set.
            if (TextUtils.isEmpty(url)) {
                mAvatarView.setImageResource(R.drawable.fans_group_default_logo);
                return ;
            }
            if (StringUtils.isNetworkUnavailable(getContext())) {
                return;
            }
            CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, mAvatarSize);
            ImageRequestOptions options = new ImageRequestOptions().placeholder(R.drawable.fans_group_default_logo).options(ImageOptions.defaultOptions).transform(circleTransform);
            ImageLoader.with(getContext()).load(url).apply(options).into(mAvatarView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.measureSize(mAvatarView, mAvatarSize);
            // Both text lines get an exact width of 120 - 36 - 16 - 6 = 62 in dpScaled units: the
            // tile minus the avatar, two paddings and the text gap.
            mName.measure(MeasureSpec.makeMeasureSpec(mWidth - mAvatarView.getMeasuredWidth() - mPadding * 2 - LayoutUtil.dpScaled(6), MeasureSpec.EXACTLY), 0);
            mMemberCount.measure(MeasureSpec.makeMeasureSpec(mWidth - mAvatarView.getMeasuredWidth() - mPadding * 2 - LayoutUtil.dpScaled(6), MeasureSpec.EXACTLY), 0);
            LayoutUtil.measureSize(mChildTag, LayoutUtil.dpScaled(12));
            setMeasuredDimension(mWidth, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.layoutView(mAvatarView, mPadding, (getMeasuredHeight() - mAvatarView.getMeasuredHeight())/2);
            // The dpScaled(12) badge sits inside the avatar's bottom-right corner. The name and
            // the count are centered vertically as one block with a dpScaled(2) gap between them.
            LayoutUtil.layoutView(mChildTag, mAvatarView.getRight() - mChildTag.getMeasuredWidth(), mAvatarView.getBottom() - mChildTag.getMeasuredHeight());
            int height = mName.getMeasuredHeight() + mMemberCount.getMeasuredHeight() + LayoutUtil.dpScaled(2);
            LayoutUtil.layoutView(mName, mAvatarView.getRight() + LayoutUtil.dpScaled(6), (getMeasuredHeight() - height)/2);
            LayoutUtil.layoutView(mMemberCount, mAvatarView.getRight() + LayoutUtil.dpScaled(6), mName.getBottom() + LayoutUtil.dpScaled(2));
        }
    }
}
