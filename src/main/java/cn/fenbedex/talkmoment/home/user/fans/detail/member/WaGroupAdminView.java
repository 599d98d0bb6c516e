/*
 * Shows a group's admin section: a title, a help link, and a grid of admin avatars followed by
 * slot items. setMembers turns the admin users into grid items and swaps them into the grid's
 * adapter in a posted task. Grid actions arrive through one listener. Code 0 asks the server to
 * make the current user an admin, code 1 opens a profile card, and code 2 confirms and then
 * requests an admin's removal. Group id, name, model and join state come from setters and are read
 * when an add action runs, so they must be set before one.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.fans.detail.WaFansDetailTitleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.ActionSheet2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DialogBuilder;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.Releasable;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaGroupAdminView extends FrameLayout implements Releasable {
    /**
     * Called with null only when the current user's item took the place of an open slot in the
     * grid.
     */
    private ResultCallback2 addSelfListener;

    private WaMemberGridLayout memberGrid;
    private WaMemberExplainView helpView;
    private WaFansDetailTitleView titleView;
    private WaRecycleAdapter adapter;

    /**
     * A 16dp gap used above the title, between the title and the grid, and below the grid.
     */
    private int padding;

    /**
     * Set by setJoin; an add-admin action is refused until it is true.
     */
    private boolean joined;

    private String groupName;

    private String groupId;

    private FansGroupModel model;

    public WaGroupAdminView(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        padding = LayoutUtil.dp(16);

        titleView = new WaFansDetailTitleView(context);
        titleView.setText("管理员");

        addView(titleView);

        helpView = new WaMemberExplainView(context);

        helpView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppController.getInstance().openPage(78448942L);
            }
        });

        addView(helpView);

        WaMemberActionListener actionListener = new WaMemberActionListener() {
            @Override
            public void onAction(int action, Object data) {
                switch (action) {
                    case 0: {
                        // Every handled action casts its payload to int, so a non-Integer payload
                        // throws ClassCastException and a null payload throws
                        // NullPointerException.
                        handleAddAdmin((int)data);
                        break;
                    }
                    case 1: {
                        int uid = (int)data;
                        FriendApi.showProfileCard(getContext(), uid);
                        break;
                    }
                    case 2: {
                        int auditorUid = (int)data;
                        ActionSheet2 sheet2 = new ActionSheet2(getContext());
                        // The sheet holds a single confirm entry, so only index 0 triggers the
                        // removal.
                        sheet2.setList(new String[]{"确认删除该管理员吗？"});
                        sheet2.setSelectListener(new ActionSheet2.PopupSelectListener() {
                            @Override
                            public void onSelect(int index, String text) {
                                if (index == 0) {
                                    removeAdmin(groupId, auditorUid);
                                }
                            }
                        });
                        sheet2.show();
                        break;
                    }
                }
            }
        };

        memberGrid = new WaMemberGridLayout(context, actionListener);
        addView(memberGrid);

        // The grid's adapter is kept so that setMembers, insertSelf, removeSelf and isSelfAdmin
        // can edit its items directly.
        adapter = memberGrid.getAdapter();
    }

    /**
     * The success toast shows only when the reply parses as JSON and carries no error code. The
     * grid is not changed here.
     */
    private void removeAdmin(String groupId, int auditorUid) {
        JSONObject body = new JSONObject();
        try {
            body.put("group", groupId);
            body.put("auditor_uid", auditorUid);

            HttpClient.post("https://backend.example/group/auditor/leave", body.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String json) {
                    JSONObject jsonData = StringUtils.toJsonObject(json);
                    JSONObject result = jsonData == null ? null : jsonData.optJSONObject("result");
                    // A missing err_no reads as 0 through optInt, and a reply without a result
                    // object also counts as success.
                    if (jsonData != null && jsonData.optInt("err_no") == 0
                            && (result == null || result.optInt("err_code") == 0)) {
                        StringUtils.showToast(getContext(), "删除成功~~");
                    }
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Scans the grid items for one whose userId equals the current user's id; slot items keep the
     * default id 0.
     */
    private boolean isSelfAdmin() {
        for (WaMemberItemData itemData: (WaRecycleAdapter<WaMemberItemData,?>)adapter) {
            if (itemData.userId == UserManager.getInstance().getUserId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user must have joined the group and must not already be in the grid; otherwise a toast
     * is shown and nothing is sent, and a user who has not joined also gets the join dialog. Once
     * the server accepts, a type of 2 only shows an application notice, and any other value puts
     * the current user into the grid at once.
     */
    private void handleAddAdmin(int type) {
        if (!joined) {
            StringUtils.showToast(getContext(), "请先加入圈子~");
            FansGroupManager.getInstance().openGroupDialog(getContext(), model);
            return;
        }

        if (isSelfAdmin()) {
            StringUtils.showToast(getContext(), "你已经是管理员了~");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("group", groupId);
            body.put("auditor_uid", AppPrefs.getUid());

            HttpClient.post("https://backend.example/group/auditor/add", body.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String json) {
                    if (e != null || json == null) {
                        StringUtils.showToast(getContext(), "请稍后重试");
                        return;
                    }

                    try {
                        JSONObject jsonData = new JSONObject(json);
                        // getInt throws when err_no is absent and getJSONObject throws when result
                        // is absent; both paths end in the empty catch with no toast or dialog.
                        if (jsonData.getInt("err_no") != 0) {
                            StringUtils.showToast(getContext(), "请稍后重试");
                            return;
                        }
                        JSONObject result = jsonData.getJSONObject("result");
                        if (result.optInt("err_code") != 0) {
                            // A non-zero err_code shows the server's own err_msg.
                            StringUtils.showToast(getContext(), result.getString("err_msg"));
                            return;
                        }

                        String content = "恭喜你成为" + groupName + "圈子的管理员，获得圈子投稿的PICK权限";

                        String confirm = "知道了";
                        if (type == 2) {
                            content = "已申请成为" + groupName +"圈子的管理员，我们采取积分末位淘汰制，请耐心等待哦～";
                            confirm = "耐心等待";
                        } else {
                            // insertSelf runs before the dialog builder is fetched, so the grid
                            // changes even when no builder is available.
                            insertSelf();
                        }

                       DialogBuilder dialogBuilder = AppController.getInstance().getDialog();
                        if (dialogBuilder == null) {
                            return;
                        }

                        dialogBuilder
                                .setMessage(content)
                                .setConfirmText(confirm)
                                .show();

                    } catch (JSONException e1) {

                    }
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Builds an item for the current user and puts it where the first type-1 slot was, e.g. [A, B,
     * slot, slot] becomes [A, B, self, slot]. If that slot was at index 0, the item is flagged
     * first, as setMembers does for the first member. The group-selected flag and addSelfListener
     * fire only in that case; when there is no type-1 item, the user's item is appended at the
     * end.
     */
    private void insertSelf() {
        WaMemberItemData memberItemData = new WaMemberItemData();
        memberItemData.userId = UserManager.getInstance().getUserId();
        memberItemData.avatar = UserManager.getInstance().getAvatarUrl();
        memberItemData.nickName = UserManager.getInstance().getNickname();
        WaMemberItemData addIcon = null;
        for (WaMemberItemData itemData: (WaRecycleAdapter<WaMemberItemData,?>)adapter) {
            if (itemData.type == 1) {
                addIcon = itemData;
                break;
            }
        }

        if (addIcon != null) {
            // The index is read before the removal so that the new item takes exactly the slot's
            // position.
            int pos = adapter.indexOf(addIcon);
            adapter.remove(addIcon);
            if (pos == 0) {
                memberItemData.first = true;
            }

            adapter.add(pos, memberItemData);
            FansGroupManager.getInstance().setGroupSelected(groupId, true);

            if (addSelfListener != null) {
                addSelfListener.onResult(null);
            }
        } else {
            adapter.add(memberItemData);
        }
    }

    /**
     * Removes the first grid item whose userId equals AppPrefs' uid, if there is one; no slot is
     * put back in its place.
     */
    public void removeSelf() {
        WaMemberItemData selfItemData = null;
        for (WaMemberItemData itemData : (WaRecycleAdapter<WaMemberItemData, ?>) adapter) {
            if (itemData.userId == AppPrefs.getUid()) {
                selfItemData = itemData;
                break;
            }
        }

        if (selfItemData != null) {
            adapter.remove(selfItemData);
        }
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Members become items in their given order, and only the first is flagged first. Slots
     * follow: adminCount type-1 items, or a single type-2 item when adminCount is 0. For example,
     * two members with adminCount 1 give [A(first), B, slot]. A null member list yields only slot
     * items.
     */
    public void setMembers(ArrayList<WaUserInfoModel> members, int adminCount) {
        int pos = 0;

        final ArrayList<WaMemberItemData> itemList = new ArrayList<WaMemberItemData>();
        if (members != null) {
            for (WaUserInfoModel userInfoModel : members) {

                WaMemberItemData itemData = new WaMemberItemData();
                itemData.avatar = userInfoModel.getAvatar();
                itemData.nickName = userInfoModel.getNickName();
                itemData.userId = userInfoModel.getUserId();

                if (pos == 0) {
                    itemData.first = true;
                }

                itemList.add(itemData);
                pos++;
            }
        }

        if (adminCount == 0) {
            WaMemberItemData data = new WaMemberItemData();
            data.type = 2;
            itemList.add(data);
        } else {
            for (int i=0; i<adminCount; i++) {
                WaMemberItemData data = new WaMemberItemData();
                data.type = 1;
                itemList.add(data);
            }
        }

        // The list is built right away but swapped in by a posted task, which clears the adapter
        // before adding so old and new items never mix.
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(itemList);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        titleView.measure(0, 0);

        helpView.measure(0, 0);

        memberGrid.measure(widthMeasureSpec, 0);

        // Height is three paddings plus the title and the grid, e.g. padding 48, title 60 and grid
        // 300 give 504; the help view's height is not counted.
        setMeasuredDimension(width, padding * 3 + titleView.getMeasuredHeight() + memberGrid.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = padding;
        LayoutUtil.setPosition(titleView, 0,y);

        // The help view sits on the title's line at the right edge, inset by one padding.
        LayoutUtil.setPosition(helpView, getMeasuredWidth() - helpView.getMeasuredWidth() - padding, y);

        y += padding;

        y += titleView.getMeasuredHeight();

        // The grid starts one padding below the title, e.g. at 48 + 60 + 48 = 156, which leaves
        // one padding under it within the measured height.
        LayoutUtil.setPosition(memberGrid, 0, y);
    }

    public void setJoin(boolean join) {
        joined = join;
    }

    @Override
    public void release() {
        // The grid is the only child given a release call.
        memberGrid.release();
    }

    public void setModel(FansGroupModel model) {
        this.model = model;
    }

    public void setOnAddSelfListener(ResultCallback2 addSelfListener) {
        this.addSelfListener = addSelfListener;
    }
}
