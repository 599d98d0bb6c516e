/*
 * Shows one fan group's detail page as a vertical stack of four child views: group info, a member
 * view, a row of members holding award titles, and the options menu. setFansGroupModel pushes one
 * model into every child and then calls loadMembers, which fetches titled members and shows or
 * hides the title row. The children talk through callbacks wired in the constructor. The member
 * view can reveal the menu's exit-admin row, and the menu's quit and auditor-exit events update
 * the member view and run the shared update task. onMeasure and onLayout place the visible
 * children top to bottom, with an 8dp gap after each of the first three.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberListView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaGroupAdminView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonUtil;
import unnamed.ViewUtils;

public class FansGroupDetailView extends FrameLayout {
    /**
     * Gap placed below each visible child except the menu, converted from dp at the device
     * density.
     */
    private int spacing = ViewUtils.dpToPx(8);
    private FansGroupInfoView infoView;
    private WaGroupAdminView memberView;
    private FansGroupMenuView optionsView;
    private FansGroupModel groupModel;
    private WaMemberTitleView titleView;
    private WaFansGroupHeaderView headerView;
    /**
     * Task run after the user leaves the auditor role. The same task is handed to the menu, which
     * also runs it when its manage page closes.
     */
    private DelayedTask updateListener;

    public FansGroupDetailView(@NonNull Context context) {
        super(context);

        infoView = new FansGroupInfoView(context);
        infoView.setBackgroundColor(0xFFFFFFFF);
        addView(infoView);

        memberView = new WaGroupAdminView(context);
        // Runs when the member view reports that the current user was added. It fires only later,
        // by which time optionsView has been assigned.
        memberView.setOnAddSelfListener(new ResultCallback2() {
            @Override
            public void onResult(Object object) {
                optionsView.showExitAdminItem();
            }
        });
        addView(memberView);

        titleView = new WaMemberTitleView(context);
        titleView.setOnClickTitleListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupModel is read at click time, not at construction. The row starts GONE and
                // becomes visible only in loadMembers, which already needs a model, so a click
                // always finds one set.
                WaFansGroupMemberListView groupMemberView =
                        new WaFansGroupMemberListView(context, "专属头衔");
                groupMemberView.setProvider(new FansMemberListLoader(groupModel.groupId));
                AppController.getInstance().openPage(groupMemberView);
            }
        });
        titleView.setVisibility(GONE);
        addView(titleView);

        // The menu reports a successful group quit here, so the member view leaves its joined
        // state.
        optionsView = new FansGroupMenuView(context, new FansGroupMenuView.QuitListener() {
            @Override
            public void onQuit() {
                memberView.setJoin(false);
            }
        });
        // After leaving the auditor role, the current user is removed from the member view and the
        // shared update task runs, if one was set.
        optionsView.setOnAuditorExitListener(new ResultCallback2() {
            @Override
            public void onResult(Object object) {
                memberView.removeSelf();
                if (updateListener != null) {
                    updateListener.execute();
                }
            }
        });
        addView(optionsView);
    }

    /**
     * Can run more than once, because the menu calls it again after its manage page closes. Each
     * call rebuilds the member list from model.auditors and fetches titles again.
     */
    public void setFansGroupModel(FansGroupModel model) {
        this.groupModel = model;

        infoView.setFansGroupModel(model);
        infoView.setGroupInfo(model.name, model.avatarUrl, model.intro, model.memberCount);

        // A restricted group hides the member view and skips building its list entirely.
        if (model.isRestricted()) {
            memberView.setVisibility(GONE);
        } else {
            memberView.setModel(model);
            memberView.setJoin(model.joined);
            memberView.setGroupId(model.groupId);
            memberView.setGroupName(model.name);
            memberView.setVisibility(VISIBLE);
            ArrayList<WaUserInfoModel> memberList = new ArrayList<>();
            if (model.auditors != null) {
                // Entries that fail getJSONObject are skipped, so the list can be shorter than
                // auditors. The free admin places are passed separately.
                for (int i = 0; i < model.auditors.length(); i++) {
                    try {
                        JSONObject object = model.auditors.getJSONObject(i);
                        memberList.add(new WaUserInfoModel(object));
                    } catch (JSONException e) {
                    }
                }
            }
            memberView.setMembers(memberList, model.remainAuditorCount);
        }
        optionsView.setGroupModel(model);

        // The title fetch runs on every model update, whether or not the group is restricted.
        loadMembers();
    }

    public void loadMembers() {
        // Passes the group id with 0L and 5 as given. The title row changes only if the callback
        // parses the result without error.
        FansGroupManager.getInstance().loadAwardTitles(
                groupModel.groupId, 0L, 5, new ResultCallback2<JSONArray>() {
                    @Override
                    public void onResult(JSONArray object) {
                        // A null result leaves the title row as it was.
                        if (object == null) {
                            return;
                        }

                        // Any missing key or wrong type throws and aborts the whole batch, leaving
                        // the title row unchanged.
                        try {
                            ArrayList<WaSortableUserInfoModel> memberList = new ArrayList<>();
                            for (int i = 0; i < object.length(); i++) {
                                JSONObject jsonObject = object.getJSONObject(i);
                                WaSortableUserInfoModel model = new WaSortableUserInfoModel();
                                model.setUserId(jsonObject.getInt("uid"));
                                model.setNickName(jsonObject.getString("name"));
                                model.setAvatar(jsonObject.getString("avatar"));

                                WaMemberTitleModel titleModel = new WaMemberTitleModel();
                                JSONObject title = jsonObject.getJSONObject("title");
                                titleModel.mLevel = title.getInt("level");
                                titleModel.mTitle = title.getString("name");
                                titleModel.mType = title.getString("type");
                                // Members whose title name is empty are skipped. For example, 3
                                // entries with one empty title give a row of 2.
                                if (!JsonUtil.isEmpty(titleModel.mTitle)) {
                                    model.setTitle(titleModel);
                                    memberList.add(model);
                                }
                            }

                            // An empty result hides the row again, even if an earlier load had
                            // shown it.
                            if (memberList.size() > 0) {
                                titleView.setVisibility(VISIBLE);
                                titleView.setMemberWithTitle(memberList);
                            } else {
                                titleView.setVisibility(GONE);
                            }
                            // A visibility change alters this view's height, so measure and layout
                            // have to run again.
                            requestLayout();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView header) {
        this.headerView = header;
        optionsView.setFansGroupHeaderView(header);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the first three children are released here. The menu has no release call.
        infoView.recycle();
        memberView.release();
        titleView.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the spec in any mode. Height ignores heightMeasureSpec and is the sum
        // of the visible children plus their gaps.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (infoView.getVisibility() == VISIBLE) {
            ViewUtils.measureView(infoView, width, 0);
            height += infoView.getMeasuredHeight();
            height += spacing;
        }

        if (memberView.getVisibility() == VISIBLE) {
            ViewUtils.measureView(memberView, width, 0);
            height += memberView.getMeasuredHeight() + spacing;
        }

        if (titleView.getVisibility() == VISIBLE) {
            ViewUtils.measureView(titleView, width, 0);
            height += titleView.getMeasuredHeight() + spacing;
        }

        // The menu is always measured, with exact width and a spec of 0 (UNSPECIFIED), and gets no
        // gap below it. For example, with 8dp = 16px, info 200, member 100, title gone and menu
        // 300 give 200+16+100+16+300 = 632.
        optionsView.measure(MeasureSpec.makeMeasureSpec(
                width, MeasureSpec.EXACTLY), 0);
        height += optionsView.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Mirrors onMeasure step for step. Any change to order or gaps there must be repeated
        // here, or children overlap or leave holes. Children are placed from 0, so the left and
        // top arguments go unused.
        int height = 0;
        if (infoView.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(infoView, 0, 0);
            height += infoView.getMeasuredHeight();
            height += spacing;
        }

        if (memberView.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(memberView, 0, height);
            height += memberView.getMeasuredHeight() + spacing;
        }

        if (titleView.getVisibility() == VISIBLE) {
            ViewUtils.layoutView(titleView, 0, height);
            height += titleView.getMeasuredHeight() + spacing;
        }
        ViewUtils.layoutView(optionsView, 0, height);
    }

    /**
     * Only the member view follows this flag. The menu's rows are set from the model in
     * setGroupModel.
     */
    public void setJoined(boolean joined) {
        memberView.setJoin(joined);
    }

    public void setUpdateListener(DelayedTask listener) {
        this.updateListener = listener;
        optionsView.setUpdateListener(listener);
    }
}
