/*
 * Builds the option rows of a fan group's detail page and acts on them. The rows open the manage,
 * invite, member list and external source pages, toggle new-content notifications and special
 * follow, and leave the auditor role or the group. The constructor creates the rows in a fixed
 * order. setGroupModel then chooses which rows are visible and attaches the switch listeners, and
 * the row handlers read groupModel, so it has to run before they are used. Server results arrive
 * through FansGroupManager callbacks, which update the shared FansGroupModel and report to the
 * owner through quitListener, auditorExitListener and updateListener. onMeasure and onLayout stack
 * the visible rows vertically with fixed gaps.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberListView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberProvider;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupCardView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.DialogBuilder;
import unnamed.DialogCallback;
import unnamed.JsonUtil;
import unnamed.OnSafeClickListener;
import unnamed.ViewUtils;

public class FansGroupMenuView extends FrameLayout {

    /**
     * listener is called after a successful group quit without a null check, so it must be
     * non-null.
     */
    public FansGroupMenuView(@NonNull Context context, QuitListener listener) {
        super(context);

        quitListener = listener;

        ImageView adminIcon = new ImageView(context);
        adminIcon.setImageResource(R.drawable.ic_group_admin);
        adminToolItem = new ArrowItemView(getContext(), "超级管理工具");
        adminToolItem.setAddOn(adminIcon);
        adminToolItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Every row handler first asks JsonUtil.isActionBlocked and does nothing when it
                // returns true.
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }

                FansGroupManageView manageView = new FansGroupManageView(context, groupModel);
                // headerView and auditorExitListener are read at click time, so their setters can
                // be called after construction and still take effect.
                manageView.setFansGroupHeaderView(headerView);
                manageView.setOnAuditorExitListener(auditorExitListener);
                AppController.getInstance().openPageForResult(manageView, new ActivityRouter.Callback() {
                    @Override
                    public void onClose() {
                        // When the manage page closes, a FansGroupDetailView parent re-applies the
                        // same model object to all its children, then the update task runs. With
                        // any other parent, nothing is refreshed.
                        ViewParent parent = getParent();
                        if (parent != null && parent instanceof FansGroupDetailView) {
                            FansGroupDetailView detailView = (FansGroupDetailView) parent;
                            detailView.setFansGroupModel(groupModel);
                            if (updateListener != null) {
                                updateListener.execute();
                            }
                        }
                    }
                });
            }
        });
        // Hidden until setGroupModel finds the user is a manager or owner.
        adminToolItem.setVisibility(View.GONE);
        addView(adminToolItem);

        notifyItem = new SwitchItemView(getContext(), "接收新内容通知");
        // Only this row goes through addRow; the other rows use addView with default params.
        addRow(notifyItem);

        inviteItem = new ArrowItemView(getContext(), "邀请成员");
        inviteItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }

                FansGroupCardView shareView = new FansGroupCardView(context);
                shareView.setFansGroupShareModel(groupModel);
                // An empty callback, so closing the share card changes nothing here.
                AppController.getInstance().openPageForResult(shareView, new ActivityRouter.Callback());
            }
        });
        addView(inviteItem);

        membersItem = new ArrowItemView(getContext(), "全体成员");
        membersItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }
                WaFansGroupMemberListView groupMemberView =
                        new WaFansGroupMemberListView(context, "全体成员");
                groupMemberView.setProvider(new WaFansGroupMemberProvider(groupModel.groupId));
                AppController.getInstance().openPageForResult(groupMemberView, new ActivityRouter.Callback());
            }
        });
        addView(membersItem);

        specialFollowItem = new SwitchItemView(getContext(), "特别关注");
        // Shown by setGroupModel only for joined members who are not the owner.
        specialFollowItem.setVisibility(View.GONE);
        addView(specialFollowItem);

        externalSourceItem = new ArrowItemView(getContext(), "外部内容源管理");
        // Shown by setGroupModel only when the uid rule at its end matches.
        externalSourceItem.setVisibility(View.GONE);
        externalSourceItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }

                ExternalSourceManageView sourceManageView = new ExternalSourceManageView(getContext(), groupModel);
                AppController.getInstance().openPage(sourceManageView);
            }
        });
        addView(externalSourceItem);

        exitAdminItem = new ArrowItemView(getContext(), "退出管理员");
        exitAdminItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }

                // This guard, and the same one in the exit-group handler, stops a click before
                // setGroupModel from reaching groupModel.groupId.
                if (groupModel == null) {
                    return;
                }

                final DialogBuilder dialog = AppController.getInstance().showConfirmDialog(
                        "确认退出管理员吗?", (DialogCallback.Listener) null);
                // The confirm button is rewired after the dialog is shown, so the request goes out
                // only when the user confirms.
                dialog.getActionButton().setOnClickListener(
                        new OnSafeClickListener() {
                            @Override
                            public void onSafeClick(View button) {
                                FansGroupManager.leaveAuditor(groupModel.groupId, new ResultCallback2() {
                                    @Override
                                    public void onResult(Object object) {
                                        // A non-null result counts as success. A null result
                                        // leaves every row and the model unchanged and shows no
                                        // message.
                                        if (object != null) {
                                            exitAdminItem.setVisibility(View.GONE);

                                            JsonUtil.showToast(getContext(), "退出成功");
                                            groupModel.auditor = false;
                                            // Drops the current user from groupModel.auditors, so
                                            // a later setFansGroupModel in the detail view no
                                            // longer lists them.
                                            removeSelfFromMembers();

                                            FansGroupManager.getInstance().setGroupSelected(groupModel.groupId, false);

                                            // The detail view's listener removes the user from its
                                            // member view and runs the update task.
                                            if (auditorExitListener != null) {
                                                auditorExitListener.onResult(null);
                                            }
                                        }
                                    }
                                });

                                // The dialog closes as soon as the request is sent, before the
                                // result arrives.
                                dialog.dismiss();
                            }
                        });
            }
        });
        exitAdminItem.setVisibility(View.GONE);
        addView(exitAdminItem);

        exitGroupItem = new ArrowItemView(getContext(), "退出圈子");
        exitGroupItem.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isActionBlocked(getContext())) {
                    return;
                }

                if (groupModel == null) {
                    return;
                }

                final DialogBuilder dialog = AppController.getInstance().showConfirmDialog(
                        "确认退出圈子吗?", (DialogCallback.Listener) null);
                dialog.getActionButton().setOnClickListener(
                        new OnSafeClickListener() {
                            @Override
                            public void onSafeClick(View button) {
                                FansGroupManager.getInstance().leaveGroup(groupModel.groupId, new ResultCallback2() {
                                    @Override
                                    public void onResult(Object object) {
                                        // On success, the steps run in this order: the model is
                                        // marked not joined, the user is removed from auditors,
                                        // and quitListener takes the detail view's member view out
                                        // of joined state. Then the group is deselected, the top
                                        // page is closed, and only after that does
                                        // groupModel.handleQuit run.
                                        if (object != null) {
                                            JsonUtil.showToast(getContext(), "退出成功");
                                            groupModel.joined = false;
                                            removeSelfFromMembers();
                                            quitListener.onQuit();
                                            FansGroupManager.getInstance().setGroupSelected(groupModel.groupId, false);
                                            AppController.getInstance().closeTopPage();

                                            groupModel.handleQuit();
                                        }
                                    }
                                });

                                dialog.dismiss();
                            }
                        });
            }
        });
        addView(exitGroupItem);
    }

    /**
     * Drops every member entry whose "uid" equals the current user's uid; for example, 3 entries
     * with one own uid leave 2. Entries that fail getJSONObject are dropped as well. When nothing
     * was removed, the original array instance is kept. groupModel.auditors must be non-null here.
     */
    private void removeSelfFromMembers() {
        JSONArray newArray = new JSONArray();
        JSONArray array = groupModel.auditors;
        for (int i = 0; i < array.length(); i ++) {
            try {
                JSONObject object = array.getJSONObject(i);
                if (object.optInt("uid") != AppPrefs.getUid()) {
                    newArray.put(object);
                }
            } catch (JSONException e) {
            }
        }

        if (newArray.length() == groupModel.auditors.length()) {
            return;
        }

        groupModel.auditors = newArray;
    }

    private SwitchItemView notifyItem;
    // 特别关注
    private SwitchItemView specialFollowItem;
    private ArrowItemView inviteItem;
    private ArrowItemView membersItem;
    private ArrowItemView externalSourceItem;
    private ArrowItemView adminToolItem;
    private ArrowItemView exitGroupItem;
    private ArrowItemView exitAdminItem;
    private WaFansGroupHeaderView headerView;

    /**
     * Public, and null until setGroupModel; the two exit handlers check for that null.
     */
    public FansGroupModel groupModel;
    public boolean enabled = true;

    private String groupName = "";
    public QuitListener quitListener;
    private ResultCallback2 auditorExitListener;
    /**
     * Run after the manage page closes, and only when the parent is a FansGroupDetailView.
     */
    private DelayedTask updateListener;

    /**
     * The detail view calls this again after the manage page closes, so switch listeners are set
     * again each time. The notification row is only ever hidden here, while the exit-admin,
     * special-follow and external-source rows are only ever shown here.
     */
    public void setGroupModel(FansGroupModel model) {
        this.groupModel = model;
        // Owners never see the notification switch. Nothing here sets it visible again once
        // hidden.
        if (model.isOwner()) {
            notifyItem.setVisibility(GONE);
        }

        // The listener's guard skips any change that already matches switchState, so setting the
        // initial state sends no request.
        notifyItem.setChecked(groupModel.switchState == 1);
        notifyItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, final boolean isChecked) {
                // Example: switchState 0 and the user checks the switch, so isChecked maps to 1,
                // which differs from 0, and a request is sent.
                if (groupModel.switchState == (isChecked ? 1 : 0)) {
                    return;
                }

                FansGroupManager.setSubscribe(groupModel.groupId, isChecked,
                        new ResultCallback2<Integer>() {
                            @Override
                            public void onResult(Integer integer) {
                                // A non-zero code is a failure, and the switch is flipped back in
                                // a posted task. switchState still holds the old value, so if the
                                // flip calls the listener again, the guard stops a second request.
                                // Example: state 0, the user checks, code 1, the switch goes back
                                // to unchecked, and 0 == 0 returns early.
                                if (integer != 0) {
                                    AppController.getInstance().post(new DelayedTask() {
                                        @Override
                                        public void execute() {
                                            notifyItem.setChecked(!notifyItem.getSwitch().isChecked());
                                        }
                                    });
                                } else {
                                    // Zero is success: the model takes the switch's current state,
                                    // and its observers are notified.
                                    groupModel.switchState = notifyItem.getSwitch().isChecked() ? 1 : 0;
                                    groupModel.notifyObservers();
                                }
                            }
                        });
            }
        });

        // The admin tool row is visible only to managers and owners.
        if (!model.isManager() && !model.isOwner()) {
            adminToolItem.setVisibility(GONE);
        } else {
            adminToolItem.setVisibility(VISIBLE);
        }

        // The leave-group row shows only for joined members who are not the owner.
        if (groupModel.joined) {
            if (groupModel.isOwner()) {
                exitGroupItem.setVisibility(GONE);
            } else {
                exitGroupItem.setVisibility(VISIBLE);
            }
        } else {
            exitGroupItem.setVisibility(GONE);
        }

        // Shown for auditors matched by the current uid who are neither manager nor owner. It is
        // hidden again only after a successful leaveAuditor.
        if (groupModel.isAuditor(AppPrefs.getUid()) && !groupModel.isManager() && !groupModel.isOwner()) {
            exitAdminItem.setVisibility(VISIBLE);
        }

        if (!groupModel.isOwner() && groupModel.joined) {
            specialFollowItem.setVisibility(VISIBLE);
            specialFollowItem.setChecked(groupModel.specialFollow);
            specialFollowItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Skips changes where the model already matches the switch, including the
                    // revert posted below on failure.
                    if (groupModel.specialFollow == isChecked) {
                        return;
                    }

                    // The old specialFollow value is sent, not isChecked.
                    FansGroupManager.getInstance().setUserTop(groupModel.specialFollow,
                            groupModel.groupId, new ResultCallback2() {
                                @Override
                                public void onResult(Object object) {
                                    // A null result is failure: the switch is reset to the
                                    // unchanged model value in a posted task.
                                    if (object == null) {
                                        AppController.getInstance().post(new DelayedTask() {
                                            @Override
                                            public void execute() {
                                                specialFollowItem.setChecked(groupModel.specialFollow);
                                            }
                                        });
                                        return;
                                    }

                                    FansGroupManager.getInstance().refreshGroupList();
                                    // The tip is picked from the old value before the flip. For
                                    // example, false before gives "特别关注成功" and leaves
                                    // specialFollow true.
                                    String tip = groupModel.specialFollow ? "取消特别关注成功" : "特别关注成功";
                                    groupModel.specialFollow = !groupModel.specialFollow;

                                    JsonUtil.showToast(getContext(), tip);
                                }
                            });
                }
            });
        }

        // In a restricted group, the member row shows only when members are PUBLIC or the user is
        // the owner. In other groups it always shows, with the member count as an add-on.
        if (groupModel.isRestricted()) {
            FrameLayout.LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!"PUBLIC".equals(groupModel.membersVisibility) && !groupModel.isOwner()) {
                membersItem.setVisibility(GONE);
            } else {
                membersItem.setVisibility(VISIBLE);
                TextView textView = new TextView(getContext());
                textView.setTextColor(0xFFA0A0A0);
                textView.setText(String.valueOf(groupModel.memberCount));
                // Each count label gets its own copy of the wrap-content params.
                textView.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) params));
                membersItem.setAddOn(textView);
                membersItem.postInvalidate();
            }

            if ("PUBLIC".equals(groupModel.contentVisibility) || groupModel.isOwner()) {
                TextView textView = new TextView(getContext());
                textView.setText(String.valueOf(groupModel.contentCount));
                textView.setTextColor(0xFFA0A0A0);
                textView.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) params));
            }
        } else {
            FrameLayout.LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            membersItem.setVisibility(VISIBLE);
            TextView textView = new TextView(getContext());
            textView.setTextColor(0xFFA0A0A0);
            textView.setText(String.valueOf(groupModel.memberCount));
            textView.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) params));
            membersItem.setAddOn(textView);
            membersItem.postInvalidate();
        }

        // Shown for uids below 10000 or when FansGroupManager reports a whitelisted user. Never
        // hidden here.
        if (AppPrefs.getUid() < 10000 || FansGroupManager.getInstance().isWhitelistedUser()) {
            externalSourceItem.setVisibility(VISIBLE);
        }
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height ignores heightMeasureSpec and sums the visible rows plus two gaps. There is a
        // rounded 8dp gap below the admin tool row, and a fixed 8dp gap before the exit rows that
        // is added even when both exit rows are hidden. Example at 8dp = 24px: admin hidden,
        // notify, invite and members at 150 each, other middle rows hidden, and exit group 150
        // give 450 + 24 + 150 = 624.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        if (adminToolItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(adminToolItem, width, 0);
            height += adminToolItem.getMeasuredHeight();
            height += ViewUtils.dpToPxRounded(8);
        }

        if (notifyItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(notifyItem, width, 0);
            height += notifyItem.getMeasuredHeight();
        }

        if (inviteItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(inviteItem, width, 0);
            height += inviteItem.getMeasuredHeight();
        }

        if (membersItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(membersItem, width, 0);
            height += membersItem.getMeasuredHeight();
        }

        if (specialFollowItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(specialFollowItem, width, 0);
            height += specialFollowItem.getMeasuredHeight();
        }

        if (externalSourceItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(externalSourceItem, width, 0);
            height += externalSourceItem.getMeasuredHeight();
        }

        height += ViewUtils.dpToPx(8);

        if (exitAdminItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(exitAdminItem, width, 0);
            height += exitAdminItem.getMeasuredHeight();
        }

        if (exitGroupItem.getVisibility() == VISIBLE) {
            ViewUtils.measureView(exitGroupItem, width, 0);
            height += exitGroupItem.getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Must follow onMeasure in order and gap sizes, using the same rounded and unrounded 8dp
        // values, or rows land off their measured positions.
        int height = 0;
        if (adminToolItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(adminToolItem, 0, 0);
            height += adminToolItem.getMeasuredHeight();
            height += ViewUtils.dpToPxRounded(8);
        }

        if (notifyItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(notifyItem, 0, height);
            height += notifyItem.getMeasuredHeight();
        }

        if (inviteItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(inviteItem, 0, height);
            height += inviteItem.getMeasuredHeight();
        }

        if (membersItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(membersItem, 0, height);
            height += membersItem.getMeasuredHeight();
        }

        if (specialFollowItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(specialFollowItem, 0, height);
            height += specialFollowItem.getMeasuredHeight();
        }

        if (externalSourceItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(externalSourceItem, 0, height);
            height += externalSourceItem.getMeasuredHeight();
        }

        height += ViewUtils.dpToPx(8);

        if (exitAdminItem.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(exitAdminItem, 0, height);
            height += exitAdminItem.getMeasuredHeight();
        }

        if (exitGroupItem.getVisibility() == VISIBLE) {
            // No height is added after the last row, since nothing is placed below it.
            ViewUtils.layoutView(exitGroupItem, 0, height);
        }
    }

    public void addRow(View view) {
        addRowWithSpacing(view, false);
    }

    /**
     * Width fills the parent and height starts at 0. An 8dp bottom margin is added when spacing is
     * true, though this view's own onMeasure and onLayout never read margins.
     */
    public void addRowWithSpacing(View view, boolean spacing) {
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        if (spacing) {
            params.bottomMargin = ViewUtils.dpToPx(8);
        }
        addView(view, params);
    }

    public void setOnAuditorExitListener(ResultCallback2 listener) {
        this.auditorExitListener = listener;
    }

    /**
     * Called by the detail view when its member view reports that the current user was added.
     */
    public void showExitAdminItem() {
        exitAdminItem.setVisibility(VISIBLE);
    }

    public void setUpdateListener(DelayedTask listener) {
        this.updateListener = listener;
    }

    /**
     * Implemented by FansGroupDetailView to take its member view out of joined state.
     */
    interface QuitListener {
        void onQuit();
    }
}
