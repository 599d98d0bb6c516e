/*
 * Builds the super-admin management screen for one fan group: a vertical view with a title bar
 * above a scroll view that holds FansGroupManageContent. The content positions a fixed set of rows
 * by hand, measuring them in onMeasure and stacking them in onLayout. Each row either pushes a
 * sub-view through AppController or sends a request whose reply is written back into the shared
 * FansGroupModel. Switches get their state from the model before their listeners are attached, so
 * building the screen sends no request. Visibility changes go one at a time through
 * visibilityEnabled, and leaving the super-admin role updates the model, notifies the exit
 * listener and pops this screen.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.SwitchItemView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberProvider;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupSearchProvider;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupRelationshipView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.NearbyLocationView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.DialogBuilder;
import unnamed.DialogCallback;
import unnamed.HttpClient;
import unnamed.InputDialog;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

/**
 * Outer shell: all rows, requests and model updates live in the nested FansGroupManageContent,
 * which this view creates once and wraps so the rows scroll beneath the fixed title bar.
 */
public class FansGroupManageView extends LinearLayout {

    private FansGroupManageContent content;

    private TitleBar2 titleBar;

    private ScrollView scrollView;

    private WaFansGroupHeaderView headerView;

    public FansGroupManageView(@NonNull Context context, FansGroupModel groupModel) {
        super(context);

        this.setOrientation(VERTICAL);
        this.setBackgroundColor(0xfff1f3f5);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("超级管理工具");
        this.addView(titleBar, new ViewGroup.LayoutParams(-1, -2));

        scrollView = new ScrollView(context);
        // Height 0 with weight 1 lets the scroll view take all the height left under the title
        // bar, whose own height wraps its content.
        this.addView(scrollView, new LayoutParams(-1, 0, 1));

        content = new FansGroupManageContent(context, groupModel);

        scrollView.addView(content, new ViewGroup.LayoutParams(-1, -2));
    }

    /**
     * Forwards to the content, whose quit row calls the listener with null after the server
     * accepts leaving the role.
     */
    public void setOnAuditorExitListener(ResultCallback2<Void> listener) {
        content.setExitListener(listener);
    }

    /**
     * The header is stored and passed on; the profile row hands it to FansGroupEditView, so it
     * only reaches views opened by clicks made after this call.
     */
    public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
        content.setGroupHeaderView(headerView);
    }


   /**
    * Holds one row per setting and reads and writes the shared groupModel; it is a FrameLayout
    * only as a container, since onMeasure and onLayout place every child themselves.
    */
   static class FansGroupManageContent extends FrameLayout {

        /**
         * While false (a request is on its way), updateVisibility sends no request and the switch
         * asks nothing. Every response sets it back to true once the switch shows the result.
         */
        public boolean visibilityEnabled = true;
        /**
         * Prefill for the secret-code dialog: it holds the last code the server rejected so the
         * user can retry, and it is cleared back to empty after a successful save.
         */
        private String secretCode = "";
        private SwitchItemView publicSwitch;

        private ArrowItemView secretCodeItem;

        private ArrowItemView profileItem;

        private GroupTagsView groupMemberView;

        private ArrowItemView sourceItem;
        /*内容源、关联 数量*/
        private TextView sourceCountText;
        private TextView relationCountText;
        private SwitchItemView observeSwitch;

        private ArrowItemView relationItem;

        private SwitchItemView autoContributeSwitch;

        private ArrowItemView locationItem;
        private ImageView locationIcon;
        private TextView locationText;

        private ArrowItemView badgeItem;

        private ArrowItemView quitItem;

        /**
         * Shared model: its values build each row, and successful replies write back visibility,
         * can_observed, canContribute, superAdmin and auditors.
         */
        private FansGroupModel groupModel;

        private WaFansGroupHeaderView groupHeaderView;

        /**
         * Called with null once the user has left the super-admin role; it stays null unless
         * setExitListener ran.
         */
        private ResultCallback2<Void> exitListener;

        private String address; //具体地点名称

        public FansGroupManageContent(@NonNull Context context, FansGroupModel model) {
            super(context);

            this.groupModel = model;

            publicSwitch = new SwitchItemView(context, "公开圈子");
            // Set before the listener is attached, so the initial state sends no request.
            publicSwitch.setChecked(!model.isPrivate());
            // Toggling sends the visibility request at once through updateVisibility; the confirm
            // dialog runs alongside it, and confirming matters only when going private, where it
            // opens the secret-code dialog.
            publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch set back after a failed request changes nothing and asks nothing.
                    if (!visibilityEnabled)
                        return;
                    String message = !isChecked ? "不公开圈子，该圈子无法被搜索和推荐" : "公开圈子，该圈子可以被搜索和推荐";

                    final DialogBuilder dialog = AppController.getInstance().showConfirmDialog(message, new DialogCallback.Listener() {
                        @Override
                        public void onConfirm() {
                            if (!isChecked)
                                showSecretCodeDialog();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                    // The action button is rebound to dismiss the dialog and run the confirm step.
                    dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                            if (!isChecked)
                                showSecretCodeDialog();
                        }
                    });

                    // Runs right after the dialog is shown and does not wait for the user's
                    // choice, so the request is already on its way even if the dialog is
                    // cancelled.
                    updateVisibility(isChecked);
                }
            });
            addView(publicSwitch);

            secretCodeItem = new ArrowItemView(getContext(), "设置暗号");

            secretCodeItem.setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (StringUtils.isBlocked(getContext()))
                        return;

                    showSecretCodeDialog();
                }
            });

            // The secret-code row starts visible only for private groups; updateVisibility shows
            // or hides it later as the server confirms each change.
            if (model.isPrivate())
                secretCodeItem.setVisibility(View.VISIBLE);
            else
                secretCodeItem.setVisibility(View.GONE);

            addView(secretCodeItem);

            profileItem = new ArrowItemView(context, "圈子资料");
            profileItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the other row handlers, this drops rapid repeat clicks and returns when
                    // StringUtils.isBlocked reports a block, before anything is opened.
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }

                    FansGroupEditView view = new FansGroupEditView(getContext(), groupModel);
                    // groupHeaderView is still null here unless setGroupHeaderView ran before the
                    // click.
                    view.setFansGroupHeaderView(groupHeaderView);
                    AppController.getInstance().pushView(view);
                }
            });
            addView(profileItem);

            groupMemberView = new GroupTagsView(context, false);
            groupMemberView.setGroupModel(model);
            addView(groupMemberView);

            sourceItem = new ArrowItemView(context, "内容源");
            sourceCountText = new TextView(getContext());
            // The count comes from the model at build time; updateCounts refreshes it when a
            // pushed view is popped.
            sourceCountText.setText(String.valueOf(this.groupModel.getSourceCount()));
            sourceCountText.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            sourceItem.setAddOn(sourceCountText);
            sourceItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }

                    WaFansGroupSourceManageView sourceManageView = new WaFansGroupSourceManageView(context, groupModel);
                    // The pop listener refreshes both counters once the source manager closes, so
                    // the numbers match whatever the model holds then.
                    AppController.getInstance().pushViewWithListener(sourceManageView, new ActivityRouter.OnPopListener() {
                        @Override
                        public void onPop() {
                            updateCounts();
                        }
                    });
                }
            });
            addView(sourceItem);

            observeSwitch = new SwitchItemView(context, "公开为其他圈子的内容源");
            // Checked state comes from the model before the listener is attached, so building the
            // row sends nothing.
            observeSwitch.setChecked(model.canBeObserved());
            observeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The body carries uid, group and can_observed; a JSONException from put is
                    // only printed, and the body is sent as filled so far.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("uid", AppPrefs.getUid());
                        params.put("group", groupModel.groupId);
                        params.put("can_observed", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    HttpClient.post("https://api.chat.example/group/can_observed/put"
                            , params.toString(), new HttpClient.ResponseCallback() {
                                @Override
                                public void onResponse(Exception e, String response) {
                                    // A transport error or missing body returns quietly: the model
                                    // keeps its old value and the switch stays where the user put
                                    // it.
                                    if (e != null || response == null)
                                        return;

                                    String message = StringUtils.getErrorMessage(StringUtils.parseJson(response));

                                    // An empty error message in the parsed reply counts as success
                                    // and is the only path that writes can_observed into the
                                    // model; otherwise the server's message is shown as a toast.
                                    if (TextUtils.isEmpty(message)) {
                                        groupModel.setCanObserved(isChecked);
                                    } else {
                                        StringUtils.showToast(context, message);
                                    }
                                }
                            });
                    // The tip follows the switch position and is shown before any reply arrives.
                    if (isChecked) {
                        AppController.getInstance().showTip("其他圈子可以自动转载你的帖子");
                    } else {
                        AppController.getInstance().showTip("其他圈子不能自动转载你的帖子");
                    }
                }
            });
            addView(observeSwitch);

            relationItem = new ArrowItemView(context, "圈子关系");
            relationItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }

                    WaFansGroupRelationshipView relationView = new WaFansGroupRelationshipView(getContext(), groupModel);
                    AppController.getInstance().pushViewWithListener(relationView, new ActivityRouter.OnPopListener() {
                        @Override
                        public void onPop() {
                            updateCounts();
                        }
                    });
                }
            });
            relationCountText = new TextView(getContext());
            FansGroupModel.Relations relations = this.groupModel.relations;
            // Shows parents plus children, e.g. 2 parents and 3 children give 5; a model with no
            // relations object shows 0.
            if (relations != null)
                relationCountText.setText(String.valueOf(relations.childCount + relations.parentCount));
            else
                relationCountText.setText("0");
            relationCountText.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            relationItem.setAddOn(relationCountText);
            addView(relationItem);

            autoContributeSwitch = new SwitchItemView(context, "加精帖自动投稿到父圈");
            // A missing relations object starts the switch unchecked.
            if(relations==null){
                autoContributeSwitch.setChecked(false);
            }else{
                autoContributeSwitch.setChecked(relations.canContribute);
            }

            autoContributeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("uid", AppPrefs.getUid());
                        params.put("group", groupModel.groupId);
                        params.put("can_contribute", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reply handling matches the observe switch, but success is written only into
                    // relations.canContribute, and only when relations is not null.
                    HttpClient.post("https://api.chat.example/group/can_contribute/parent/put"
                            , params.toString(), new HttpClient.ResponseCallback() {
                                @Override
                                public void onResponse(Exception e, String response) {
                                    if (e != null || response == null)
                                        return;

                                    String message = StringUtils.getErrorMessage(StringUtils.parseJson(response));

                                    if (TextUtils.isEmpty(message)) {
                                        if (groupModel.relations != null)
                                            groupModel.relations.canContribute = isChecked;
                                    } else {
                                        StringUtils.showToast(context, message);
                                    }
                                }
                            });
                }
            });
            addView(autoContributeSwitch);

            locationItem = new ArrowItemView(context, "圈子所在位置");
            locationIcon = new ImageView(getContext());
            locationIcon.setBackgroundResource(R.drawable.icon_location);
            locationIcon.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            locationText = new TextView(getContext());
            locationText.setTextColor(0xff808080);
            locationText.setTextSize(14);
            locationText.setEllipsize(TextUtils.TruncateAt.END);
            locationIcon.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            // address stays empty when the model has no location or the object lacks an address
            // key, because getString then throws and the catch keeps the earlier empty value.
            JSONObject locations = model.location;
            address = "";
            if (locations != null) {
                try {
                    address = locations.getString("address");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no address the pin icon is hidden and the text is left unset; otherwise the
            // text shows the address.
            if (address == null || address.equals("")) {
                locationIcon.setVisibility(View.GONE);
            } else {
                locationText.setText(address);
                locationIcon.setVisibility(View.VISIBLE);
                Log.e("address", address);

            }
            locationItem.setAddOn(locationText);
            locationItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }
                    // Three cases in order: location service off opens a dialog that leads to the
                    // settings screen; neither fine nor coarse permission granted asks for both;
                    // otherwise the nearby-place picker opens.
                    LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                    // 判断GPS模块是否开启，如果没有则开启
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        final DialogBuilder dialog = AppController.getInstance().createDialog();
                        if (dialog == null) {
                            return;
                        }
                        dialog.setMessage("开启定位服务，获取精准定位")
                                .setOnConfirmListener(new ErrorCallback() {
                                    @Override
                                    public void onComplete(Exception e) {
                                        //跳转GPS设置界面
                                        Intent intent = new Intent();
                                        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                                        try {
                                            getContext().startActivity(intent);
                                        }
                                        catch (ActivityNotFoundException e1){
                                            //退回到系统设置界面
                                            intent.setAction("android.settings.SETTINGS");

                                            // If even the general settings screen fails to open,
                                            // the error is swallowed and the click ends there.
                                            try {
                                                getContext().startActivity(intent);
                                            }
                                            catch (Exception ex){

                                            }
                                        }
                                    }
                                })
                                .show();
                    } else if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The cast needs the view's context to be an Activity; 6 is the request
                        // code passed with the permission request. Holding either permission is
                        // enough to skip this branch.
                        ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 6);
                    } else {
                        final NearbyLocationView nearbyLocation = new NearbyLocationView(getContext(), groupModel);
                        // The picker reports the chosen place; an empty name hides the pin icon,
                        // and any other name shows it beside the new text.
                        nearbyLocation.setListener(new ResultCallback2<LocationModel>() {
                            @Override
                            public void onResult(LocationModel locationModel) {
                                locationText.setText(locationModel.getName());
                                locationText.requestLayout();
                                if (locationModel.getName().equals(""))
                                {
                                    locationIcon.setVisibility(GONE);
                                }
                                else
                                {
                                    locationIcon.setVisibility(VISIBLE);
                                }
                            }
                        });
                        AppController.getInstance().pushView(nearbyLocation);
                    }
                }
            });
            addView(locationItem);

            badgeItem = new ArrowItemView(context, "专属头衔授予");
            badgeItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }

                    MemberTitleGrantView awardView = new MemberTitleGrantView(context);
                    // Both providers are built from this group's id and handed to the grant view.
                    awardView.setProviders(new WaFansGroupMemberProvider(groupModel.groupId), new WaFansGroupSearchProvider(groupModel.groupId));
                    AppController.getInstance().pushView(awardView);
                }
            });

            addView(badgeItem);

            quitItem = new ArrowItemView(context, "退出超管");
            quitItem.setArrowVisible(false);
            // Only a super admin sees the quit row, and it hides itself again after a successful
            // exit.
            if(model.isSuperAdmin())
                quitItem.setVisibility(View.VISIBLE);
            else
                quitItem.setVisibility(View.GONE);

            quitItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick())
                        return;

                    if (StringUtils.isBlocked(getContext())) {
                        return;
                    }
                    if (groupModel == null)
                        return;
                    // No confirm listener is given; the action button is rebound below so that
                    // confirming starts the leave request.
                    final DialogBuilder dialog = AppController.getInstance().showConfirmDialog("确认退出管理员吗?", (DialogCallback.Listener) null);
                    dialog.getActionButton()
                            .setOnClickListener(new OnSafeClickListener() {
                                @Override
                                public void onSafeClick(View view) {

                                    FansGroupManager.leaveAuditor(groupModel.groupId, new ResultCallback2() {
                                        @Override
                                        public void onResult(Object result) {
                                            // A non-null result means the server accepted the
                                            // exit; a null result changes nothing here.
                                            if (result != null) {
                                                // On success the local state is brought in line: the
                                                // row hides, the model drops the super-admin flag
                                                // and the user's auditor entry, the manager
                                                // deselects the group, and the exit listener runs
                                                // before this screen is popped.
                                                quitItem.setVisibility(GONE);
                                                StringUtils.showToast(getContext(), "退出成功");
                                                groupModel.superAdmin = false;

                                                // Drops the current user from groupModel.auditors so
                                                // later reads of the model no longer list them.
                                                removeSelfFromMemberList();
                                                FansGroupManager.getInstance().setGroupSelected(groupModel.groupId, false);
                                                if(exitListener != null)
                                                    exitListener.onResult(null);
                                                AppController.getInstance().popView(FansGroupManageView.class);
                                            }
                                        }
                                    });
                                    // The dialog closes as soon as the request is sent, not when
                                    // the reply arrives.
                                    dialog.dismiss();
                                }
                            });


                }
            });

            addView(quitItem);

        }

       /**
        * 更新计数器 内容源和圈子数量
        * */
       private void updateCounts(){
           // Reads the current values from groupModel, so it shows whatever that same model object
           // holds at the moment it is called.
           sourceCountText.setText(String.valueOf(groupModel.getSourceCount()));

           if(groupModel.relations != null)
              relationCountText.setText(String.valueOf(groupModel.relations.parentCount + groupModel.relations.childCount));
           else
               relationCountText.setText("0");
       }

        public void setGroupHeaderView(WaFansGroupHeaderView view){
            groupHeaderView = view;
        }

        /**
         * Height is the sum of each row's own height plus fixed dp gaps: 8+1+1+1+8+8+8+32 = 67dp
         * always, plus 1dp each for the secret row and the member tags when they are visible. Rows
         * whose visibility is tested take no space when not VISIBLE.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // A height spec of 0 is UNSPECIFIED with size 0, so each row reports the height it
            // wants, while the width follows the parent's spec.
            publicSwitch.measure(widthMeasureSpec, 0);
            int totalHeight = publicSwitch.getMeasuredHeight();

            if (secretCodeItem.getVisibility() == View.VISIBLE) {
                totalHeight += LayoutUtil.dp(1);
                secretCodeItem.measure(widthMeasureSpec, 0);
                totalHeight += secretCodeItem.getMeasuredHeight();
            }


            totalHeight += LayoutUtil.dp(8);
            profileItem.measure(widthMeasureSpec, 0);
            totalHeight += profileItem.getMeasuredHeight() + LayoutUtil.dp(1);

            if(groupMemberView.getVisibility() == VISIBLE){
                // The member tags are measured through LayoutUtil with the raw width w instead of
                // the parent's spec.
                LayoutUtil.measureView(groupMemberView, w, 0);
                totalHeight += groupMemberView.getMeasuredHeight() + LayoutUtil.dp(1);
            }

            //next item 内容源
            sourceItem.measure(widthMeasureSpec, 0);
            totalHeight += sourceItem.getMeasuredHeight() + LayoutUtil.dp(1);

            observeSwitch.measure(widthMeasureSpec, 0);
            totalHeight += observeSwitch.getMeasuredHeight();


            relationItem.measure(widthMeasureSpec, 0);
            totalHeight += relationItem.getMeasuredHeight() + LayoutUtil.dp(1);

            autoContributeSwitch.measure(widthMeasureSpec, 0);
            totalHeight += autoContributeSwitch.getMeasuredHeight();

            locationItem.measure(widthMeasureSpec, 0);
            totalHeight += LayoutUtil.dp(8) + locationItem.getMeasuredHeight();

            totalHeight += LayoutUtil.dp(8);
            badgeItem.measure(widthMeasureSpec, 0);
            totalHeight += badgeItem.getMeasuredHeight() + LayoutUtil.dp(8);

            if(quitItem.getVisibility() == VISIBLE){
                quitItem.measure(widthMeasureSpec,0);
                totalHeight += quitItem.getMeasuredHeight();
            }

            totalHeight += LayoutUtil.dp(32);
            setMeasuredDimension(w, totalHeight);
        }

        /**
         * Stacks rows from top 0 at x 0, in an order that differs from onMeasure: profile, member
         * tags, source, observe, relations, auto-contribute, location and badge, then the public
         * switch with its secret row, then the quit row. The gaps here are set apart from those in
         * onMeasure, so a spacing change needs editing in both methods.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = 0;
            LayoutUtil.layoutView(profileItem, 0, top);
            top += profileItem.getMeasuredHeight() + LayoutUtil.dp(1);

            if(groupMemberView.getVisibility() == VISIBLE){
                LayoutUtil.layoutView(groupMemberView,0,top);

                top += groupMemberView.getMeasuredHeight() + LayoutUtil.dp(1);
            }

            top += LayoutUtil.dp(8);

            LayoutUtil.layoutView(sourceItem, 0, top);
            top += sourceItem.getMeasuredHeight() + LayoutUtil.dp(1);

            LayoutUtil.layoutView(observeSwitch,0,top);
            top += observeSwitch.getMeasuredHeight() +LayoutUtil.dp(1) + LayoutUtil.dp(8);

            LayoutUtil.layoutView(relationItem,0,top);
            top += relationItem.getMeasuredHeight() +LayoutUtil.dp(1);

                LayoutUtil.layoutView(autoContributeSwitch, 0, top);
                top += autoContributeSwitch.getMeasuredHeight()+LayoutUtil.dp(8);

            LayoutUtil.layoutView(locationItem, 0, top);
            top += locationItem.getMeasuredHeight() + LayoutUtil.dp(8);

            LayoutUtil.layoutView(badgeItem, 0, top);
            top += badgeItem.getMeasuredHeight() + LayoutUtil.dp(8);

            LayoutUtil.layoutView(publicSwitch,0,top);
            top += publicSwitch.getMeasuredHeight();

            if (secretCodeItem.getVisibility() == VISIBLE) {
                top += LayoutUtil.dp(1);
                LayoutUtil.layoutView(secretCodeItem, 0, top);
                top += secretCodeItem.getMeasuredHeight();
            }

            top += LayoutUtil.dp(8);

            if(quitItem.getVisibility() == VISIBLE){
                LayoutUtil.layoutView(quitItem,0,top);
            }
        }

        /**
         * Lets one visibility request run at a time: a call made while one is pending returns at
         * once. The reply sets the switch, which fires the switch listener; that listener returns
         * early because visibilityEnabled is still false, so no new request or dialog follows.
         */
        private void updateVisibility(final boolean isPublic) {
            if (!visibilityEnabled)
                return;

            visibilityEnabled = false;
            String visibility = isPublic ? "PUBLIC" : "PRIVATE";
            // Parameters travel in the GET query string; visibility is PUBLIC or PRIVATE depending
            // on the switch position.
            String url = "https://api.chat.example/group/visibility/put?uid=" + AppPrefs.getUid() + "&group=" + groupModel.groupId + "&visibility=" + visibility;
            HttpClient.get(url, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String response) {
                    // success ends up as whether the group is now public: true after a successful
                    // public request or a failed private one. E.g. going private fails: the switch
                    // is set back to checked, success is true and the model stays PUBLIC.
                    boolean success = isPublic;
                    if (StringUtils.isSuccess(response)) {
                        publicSwitch.setChecked(isPublic);
                        success = isPublic;
                        // The secret row is shown only after the server confirms the change to
                        // private.
                        if (!isPublic) {
                            showSecretItem();
                        } else
                            hideSecretItem();

                    } else {
                        publicSwitch.setChecked(!isPublic);
                        success = !isPublic;

                    }

                    if (success) {
                        groupModel.visibility = "PUBLIC";
                    } else {
                        groupModel.visibility = "PRIVATE";
                    }
                    // Re-enabled last, after setChecked, so the switch change above is not taken
                    // as a user toggle.
                    visibilityEnabled = true;
                }
            });
        }

        /**
         * Creates and adds the row only when the field is null; otherwise it just makes the
         * existing row visible.
         */
        private void showSecretItem() {
            if (secretCodeItem == null)
            {
                secretCodeItem = new ArrowItemView(getContext(), "设置暗号");
                secretCodeItem.setOnClickListener(new OnSafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        showSecretCodeDialog();
                    }
                });
                addView(secretCodeItem);
            }
            secretCodeItem.setVisibility(View.VISIBLE);
        }

        private void hideSecretItem()
        {
            if(secretCodeItem == null)
                return;

            secretCodeItem.setVisibility(View.GONE);
        }

        private void showSecretCodeDialog() {
             // Prefilled with secretCode, which is empty unless the last save failed.
             final InputDialog inputDialog = AppController.getInstance().showInputDialog(getContext(), secretCode, "设置暗号", null);
             inputDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
             // The action button is rebound so an empty code shows a toast and keeps the dialog
             // open; a non-empty code is sent and the dialog closes before the reply arrives.
             inputDialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
                 @Override
                 public void onSafeClick(View v) {
                     String code = inputDialog.getText();
                     if (StringUtils.isEmpty(code)) {
                         StringUtils.showToast(getContext(), "暗号不能为空");
                         return;
                     }

                     saveSecretCode(code);
                     inputDialog.dismiss();
                 }
             });
        }

        private void saveSecretCode(final String code) {
            // The code goes through Uri.encode so spaces and symbols survive in the query string.
            String url = "https://api.chat.example/group/visibility/code/put?uid=" +
                    AppPrefs.getUid() + "&group=" + groupModel.groupId + "&visibility_code=" + Uri.encode(code);
            HttpClient.get(url, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String response) {
                    // Keeping a rejected code lets the next dialog start with it; a success clears
                    // it so the next dialog opens empty.
                    if (StringUtils.isSuccess(response)) {
                        StringUtils.showToast(getContext(), "暗号设置成功");
                        secretCode = "";
                    } else {
                        secretCode = code;
                        StringUtils.showToast(getContext(), "暗号设置失败，请重新设置");
                    }
                }
            });
        }

       /**
        * Rebuilds groupModel.auditors without entries whose uid equals the current user. A missing
        * uid reads as 0 through optInt.
        */
       private void removeSelfFromMemberList(){
            JSONArray temp = new JSONArray();

            JSONArray srcArray = groupModel.auditors;
            // groupModel.auditors must not be null here, since its length is read. Entries that
            // are not JSON objects throw in getJSONObject and are left out as well.
            for(int i = 0;i < srcArray.length();i++){
                try {
                    JSONObject obj = srcArray.getJSONObject(i);
                    if(obj.optInt("uid") != AppPrefs.getUid()){
                        temp.put(obj);
                    }
                }
                catch (JSONException e){

                }
            }

            // An unchanged length means nothing was removed, so the model keeps its original
            // array; e.g. auditors with uids 5 and 7 and current uid 7 become only the entry with
            // uid 5.
            if(temp.length() == groupModel.auditors.length())
                return;

            groupModel.auditors = temp;
        }

        public void setExitListener(ResultCallback2<Void> listener) {
            exitListener = listener;
        }
    }

}
