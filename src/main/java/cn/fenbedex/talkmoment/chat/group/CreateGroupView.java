/*
 * Builds a full-screen form for creating a discussion group inside a group: a name field whose
 * hint doubles as the default name, a privacy switch, and a contact picker fed from that group's
 * members. The constructor creates and adds every child, onMeasure gives the picker whatever
 * height the other children leave, and onLayout stacks them in one column. Tapping the title bar
 * action runs confirmAction, which checks the picks and posts a JSON request with HttpClient. On
 * success it reports to onCreated, closes the top view and opens the new group chat through
 * TalkManager.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class CreateGroupView extends FrameLayout {

    /**
     * The group the new discussion group belongs to; it feeds both contact providers and the
     * "group" field of the request.
     */
    private String groupId;
    private TitleBar2 titleBar;

    private TextView nameLabel;
    private EditText nameInput;
    private TextView privacyLabel;
    private TextView privacyHint;
    private TextView inviteLabel;
    private Switch privacySwitch;
    private View divider;

    private WaContactsPickView contactsPicker;
    /**
     * May be null; it is only ever called, with true, once the server accepts the group.
     */
    private ResultCallback2<Boolean> onCreated;

    public CreateGroupView(@NonNull Context context, final String groupId,
                           String roomName, ResultCallback2<Boolean> onCreated) {

        super(context);
        this.onCreated = onCreated;

        setBackgroundColor(Color.WHITE);
        this.groupId = groupId;

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("新建讨论组");
        titleBar.setActionText("确定");
        // Field initializers run right after super(), so confirmAction is already assigned here
        // even though it is declared further down.
        titleBar.setAction(confirmAction);
        addView(titleBar);

        nameLabel = new TextView(getContext());
        nameLabel.setTextSize(14);
        nameLabel.setTextColor(0xff424242);
        nameLabel.setText("编辑名称");
        addView(nameLabel);

        nameInput = (EditText) LayoutInflater.from(getContext())
                .inflate(R.layout.view_edit_text_desc, null);
        nameInput.setTextSize(16);
        nameInput.setTextColor(0xff424242);
        nameInput.setHintTextColor(0xffa6a6a6);
        // The hint is also the fallback name: a blank field submits the hint, roomName plus a
        // fixed suffix.
        nameInput.setHint(roomName + "讨论组");
        addView(nameInput);

        privacyLabel = new TextView(getContext());
        privacyLabel.setTextSize(16);
        privacyLabel.setTextColor(0xff424242);
        privacyLabel.setText("私密设置");
        addView(privacyLabel);

        privacyHint = new TextView(getContext());
        privacyHint.setTextSize(12);
        privacyHint.setTextColor(0xff808080);
        privacyHint.setText("打开私密保护后，讨论组仅自己和该组组员可见");
        addView(privacyHint);

        inviteLabel = new TextView(getContext());
        inviteLabel.setTextSize(16);
        inviteLabel.setTextColor(0xff424242);
        inviteLabel.setText("邀请成员");
        addView(inviteLabel);

        // The switch state decides the visibility field sent on confirm: checked sends PRIVATE,
        // unchecked sends PUBLIC.
        privacySwitch = (Switch) LayoutInflater.from(context).inflate(R.layout.view_member_switch, null);
        addView(privacySwitch);

        //选择联系人
        contactsPicker = new WaContactsPickView(getContext());

        // The list and the search both draw on groupId, so the contacts that can be picked come
        // from that group.
        contactsPicker.setProvider(new GroupMemberProvider(groupId, ""));
        contactsPicker.setSearchProvider(new GroupMemberSearchProvider(groupId, ""));
        contactsPicker.setSearchHint("搜索成员");

        // Rewrites the action label with the live pick count each time it changes, zero included.
        contactsPicker.setOnCheckCountChangedListener(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer integer) {
                titleBar.setActionText("确定（" + integer + "）");
            }
        });
        addView(contactsPicker);

        divider = new View(getContext());
        divider.setBackgroundColor(0xffeff1f4);
        addView(divider);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED with size 0, so the title bar and labels take their natural
        // height; only the input, divider and switch get fixed sizes.
        titleBar.measure(widthMeasureSpec, 0);
        nameLabel.measure(0, 0);
        // The input spans the width minus 16dp on each side, matching its 16dp left offset in
        // onLayout.
        nameInput.measure(MeasureSpec.makeMeasureSpec(w - LayoutUtil.dp(32), MeasureSpec.EXACTLY), 0);
        privacyLabel.measure(0, 0);
        privacyHint.measure(0, 0);
        LayoutUtil.measureView(privacySwitch, LayoutUtil.dp(51), LayoutUtil.dp(31));
        inviteLabel.measure(0, 0);
        divider.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(LayoutUtil.dp(8), MeasureSpec.EXACTLY));

        // The picker takes the remaining height. The 70dp equals the gaps onLayout adds
        // (10+3+18+5+8+16+10), so a changed gap there needs this constant changed or the picker
        // overflows or leaves a blank strip. The switch is not subtracted because it sits beside
        // privacyLabel. Example at density 1: h 1000 with children summing to 500 gives a picker
        // 430 high.
        int contactsH = h - LayoutUtil.dp(70) - titleBar.getMeasuredHeight() - nameLabel.getMeasuredHeight() -
                nameInput.getMeasuredHeight() - privacyLabel.getMeasuredHeight() - privacyHint.getMeasuredHeight() -
                inviteLabel.getMeasuredHeight() - divider.getMeasuredHeight();

        contactsPicker.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contactsH, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(titleBar, 0, 0);

        // y accumulates each child's measured height plus a fixed gap, placing the column from the
        // top at a 16dp left margin.
        int y = 0 + titleBar.getMeasuredHeight() + LayoutUtil.dp(10);
        LayoutUtil.layoutAt(nameLabel, LayoutUtil.dp(16), y);
        y = y + nameLabel.getMeasuredHeight() + LayoutUtil.dp(3);
        LayoutUtil.layoutAt(nameInput, LayoutUtil.dp(16), y);
        y = y + nameInput.getMeasuredHeight() + LayoutUtil.dp(18);
        LayoutUtil.layoutAt(privacyLabel, LayoutUtil.dp(16), y);
        y = y + privacyLabel.getMeasuredHeight() + LayoutUtil.dp(5);
        LayoutUtil.layoutAt(privacyHint, LayoutUtil.dp(16), y);
        y = y + privacyHint.getMeasuredHeight() + LayoutUtil.dp(8);
        LayoutUtil.layoutAt(divider, 0, y);
        y = y + divider.getMeasuredHeight() + LayoutUtil.dp(16);
        LayoutUtil.layoutAt(inviteLabel, LayoutUtil.dp(16), y);
        y = y + inviteLabel.getMeasuredHeight() + LayoutUtil.dp(10);
        LayoutUtil.layoutAt(contactsPicker, 0, y);

        // Placed last because it reads privacyLabel.getTop(), which is only current once
        // privacyLabel has been laid out above. It sits 16dp from the right edge and 7dp below the
        // label's top.
        LayoutUtil.layoutAt(privacySwitch, getMeasuredWidth() - LayoutUtil.dp(16) - privacySwitch.getMeasuredWidth(),
                privacyLabel.getTop() + LayoutUtil.dp(7));
    }

    private DelayedTask confirmAction = new DelayedTask() {
        @Override
        public void run() {

            List<WaUserInfoModel> contacts = contactsPicker.getPickedContacts();

            // Only an empty pick is rejected; a single picked contact is enough to proceed.
            if (contacts.size() < 1) {
                StringUtils.showToast(getContext(), "讨论组至少要2个人哦");
                return;
            }

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("uid", AppPrefs.getUid());

                // A blank input falls back to the hint, so a name is always sent.
                if (nameInput.getText().toString().isEmpty()) {
                    jsonObject.put("name", nameInput.getHint().toString());
                } else {
                    jsonObject.put("name", nameInput.getText().toString());
                }

                jsonObject.put("group", groupId);
                jsonObject.put("visibility", privacySwitch.isChecked() ? "PRIVATE" : "PUBLIC");
                jsonObject.put("desc", "");

                JSONArray members = new JSONArray();

                for (WaUserInfoModel user: contacts) {
                    members.put(user.getUserId());
                }

                jsonObject.put("members", members);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpClient.post("https://api.groupchat.example/arena/room/expert/post", jsonObject.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String result) {
                    // On a network error or a null body the form stays open and nothing is shown.
                    if (e != null || result == null) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // optInt returns 0 when err_no is missing, so a body without it counts as
                        // success.
                        if (jsonObject.optInt("err_no") != 0) {
                            String msg = jsonObject.optString("err_msg");

                            if (!StringUtils.isEmpty(msg)) {
                                StringUtils.showToast(getContext(), msg);
                            }

                            AppController.getInstance().closeTopView();
                            return;
                        }

                        JSONObject object = jsonObject.optJSONObject("result");
                        // A null from StringUtils.getErrorMessage is taken as success; any
                        // non-null value, even an empty one, takes the failure branch.
                        String room_warning = StringUtils.getErrorMessage(object);

                        if (room_warning == null) {
                            // onCreated fires before the room is parsed, so it still reports true
                            // if the parsing below throws.
                            if (onCreated != null) {
                                onCreated.onResult(true);
                            }

                            // The avatars list starts with the host and then follows the member
                            // order; people_in_room holds member ids only, without the host.
                            GroupRoom groupRoom = GroupRoom.fromJson(object.optJSONObject("room_expert"));
                            List<String> avatars = new ArrayList<>();
                            JSONArray people_in_room = new JSONArray();

                            avatars.add(groupRoom.getHost().getAvatar());

                            for (WaUserInfoModel user: groupRoom.getMembers()) {
                                avatars.add(user.getAvatar());
                                people_in_room.put(user.getUserId());
                            }

                            // From here on, every path that got a response body ends in
                            // closeTopView; only this branch then opens the chat.
                            AppController.getInstance().closeTopView();

                            TalkManager.getInstance().openGroupChat(getContext(), groupRoom.getRoom(),
                                    groupRoom.getHost().getUserId(), groupRoom.getName(), groupRoom.getGroup(),
                                    avatars, people_in_room.toString());

                        } else {

                            // An empty warning closes the form without a toast.
                            if (!StringUtils.isEmpty(room_warning)) {
                                StringUtils.showToast(getContext(), room_warning);
                            }

                            AppController.getInstance().closeTopView();
                        }

                    } catch (JSONException e1) {
                        // A malformed body is logged and the form closed, the same as a server
                        // error.
                        e1.printStackTrace();
                        AppController.getInstance().closeTopView();
                    }
                }
            });
        }
    };
}
