/*
 * Lets the user add members to or remove members from an existing room, depending on mode: 1 lists
 * the group's members to invite, -1 lists a copy of the room's current members to remove. Any
 * other value never adds the picker to the view and leaves the confirm action doing nothing.
 * Tapping the title bar action runs confirmAction, which checks the pick against capacity or a
 * minimum size and then calls submitMembers. That method posts the room id and picked user ids,
 * hands the picked list to resultCallback only when err_no is 0, and closes the top view on every
 * outcome.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EmptyConfig;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class MemberEditView extends FrameLayout {

    /**
     * 1 means add and -1 means remove; it is fixed at construction and read by both the
     * constructor and confirmAction.
     */
    private final int mode;
    private TitleBar2 titleBar;
    private WaContactsPickView contactsPicker;
    private GroupRoom roomInfo;
    /**
     * Receives the contacts that were submitted, not anything parsed from the response.
     */
    private final ResultCallback2<List<WaUserInfoModel>> resultCallback;

    private final DelayedTask confirmAction = new DelayedTask() {
        @Override
        public void run() {
            List<WaUserInfoModel> contacts = contactsPicker.getPickedContacts();

            if (mode == 1) {
                if (contacts.isEmpty()) {
                    StringUtils.showToast(getContext(), "请先选择要添加的成员");
                    return;
                }

                // The +1 counts one person beyond the member list. Example: 3 members, capacity 6
                // and 3 picked gives 7, which is over 6, so the toast says 2 more can be invited
                // (6 - 3 - 1).
                int total = roomInfo.getMembers().size() + 1 + contacts.size();

                if (total > roomInfo.getCapacity()) {
                    StringUtils.showToast(getContext(), "还能邀请成员数不得超过" +
                            (roomInfo.getCapacity() - roomInfo.getMembers().size() - 1) + "个");
                    return;
                }

                submitMembers(contacts, "https://api.groupchat.example/arena/room/expert/members/add");
            } else if (mode == -1) {
                if (contacts.isEmpty()) {
                    StringUtils.showToast(getContext(), "请先选择要删除的成员");
                    return;
                }

                // Example: 2 members plus the extra one with 2 picked leaves 1 and is refused;
                // with 1 picked it leaves 2 and is sent.
                int leftMember = roomInfo.getMembers().size() + 1 - contacts.size();

                if (leftMember < 2) {
                    StringUtils.showToast(getContext(), "至少保留一位讨论组成员");
                    return;
                }

                submitMembers(contacts, "https://api.groupchat.example/arena/room/expert/members/remove");
            }
        }
    };

    public MemberEditView(@NonNull Context context, int mode,
                          GroupRoom roomInfo,
                          ResultCallback2<List<WaUserInfoModel>> resultCallback) {

        super(context);
        setBackgroundColor(0xFFEFF1F4);
        this.mode = mode;
        this.roomInfo = roomInfo;
        this.resultCallback = resultCallback;

        //标题条
        titleBar = new TitleBar2(getContext());
        titleBar.setActionText("完成");
        titleBar.setAction(confirmAction);
        addView(titleBar);

        //选择联系人
        contactsPicker = new WaContactsPickView(getContext());

        //添加模式
        if (mode == 1) {
            titleBar.setTitle("添加成员");
            contactsPicker.setSearchHint("搜索圈子内成员");

            EmptyConfig emptyConfig = new EmptyConfig();
            emptyConfig.setText("空空如也~");
            contactsPicker.setProvider(new GroupMemberProvider(roomInfo.getGroup(), roomInfo.getRoom()));
            contactsPicker.setSearchProvider(new GroupMemberSearchProvider(roomInfo.getGroup(), roomInfo.getRoom()));
            addView(contactsPicker);

        } else if (mode == -1) {
            //删除模式
            titleBar.setTitle("删除成员");
            contactsPicker.setSearchHint("搜索成员");

            // Copies the member references into a new list so the picker does not hold the room's
            // own list object.
            List<WaUserInfoModel> members = new ArrayList<>();
            members.addAll(roomInfo.getMembers());
            contactsPicker.setData(members);
            addView(contactsPicker);
        }

        // Shows the bare label at zero and the count in parentheses otherwise.
        contactsPicker.setOnCheckCountChangedListener(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer integer) {
                if (integer == 0) {
                    titleBar.setActionText("完成");
                } else {
                    titleBar.setActionText("完成（" + integer + "）");
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The title bar is measured first because its height sets the picker's exact height.
        titleBar.measure(widthMeasureSpec, 0);
        contactsPicker.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(h - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        LayoutUtil.layoutAt(titleBar, 0, 0);
        // titleBar.getBottom() is only current because the title bar is laid out on the line
        // above.
        LayoutUtil.layoutAt(contactsPicker, 0, titleBar.getBottom());
    }

    /**
     * Sends a body of the room id and the picked user ids; the same method serves adding and
     * removing, with only the address differing.
     */
    private void submitMembers(final List<WaUserInfoModel> contacts, String address) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("room", roomInfo.getRoom());
            JSONArray members = new JSONArray();

            for (WaUserInfoModel user: contacts) {
                members.put(user.getUserId());
            }

            jsonObject.put("members", members);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.post(address, jsonObject.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String result) {
                // A transport failure also closes the view, unlike in CreateGroupView.
                if (e != null || result == null) {
                    AppController.getInstance().closeTopView();
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing err_no defaults to 0 and counts as success.
                    if (jsonObject.optInt("err_no", 0) != 0) {
                        String msg = jsonObject.optString("err_msg");

                        if (!StringUtils.isEmpty(msg)) {
                            StringUtils.showToast(getContext(), msg);
                        }

                        AppController.getInstance().closeTopView();
                        return;
                    }

                    //成功修改成员
                    resultCallback.onResult(contacts);
                    AppController.getInstance().closeTopView();

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    AppController.getInstance().closeTopView();
                }
            }
        });
    }
}
