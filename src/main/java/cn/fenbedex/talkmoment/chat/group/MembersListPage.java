/*
 * Shows the members of one discussion room and lets the current user change them. The constructor
 * builds the title bar, the list and three hidden action buttons, then loadRoom fetches the room.
 * showRoom fills the list host first and shows add and remove only to the host and leave only to a
 * listed member. Adding or removing goes through a pushed MemberEditView whose result is passed to
 * the callback and followed by a reload. Leaving posts a removal of the current user and closes
 * the page on success. The room field stays null until the first load succeeds, and every action
 * does nothing before then.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

/**
 * The members of a discussion room, host first; a tap opens a member's profile. The host adds or
 * removes members (through MemberEditView); a member may leave. Each change reaches the callback: the users and whether
 * they joined (true) or left (false).
 */
public class MembersListPage extends FrameLayout {

    /**
     * The current user's id is appended to this, and loadRoom adds the room id as a second query
     * parameter.
     */
    private static final String ROOM_URL = "https://chatbot.api.service.example/arena/room/expert/get?uid=";
    /**
     * Takes a POST whose JSON body holds the room and an array of member ids; leave sends only the
     * current user's id.
     */
    private static final String REMOVE_URL = "https://api.groupchat.example/arena/room/expert/members/remove";

    private final String roomId;
    /**
     * Receives the changed users and true when they joined or false when they left.
     */
    private final BiCallback<List<WaUserInfoModel>, Boolean> callback;
    private final TitleBar2 titleBar;
    private final WaRecycleView<WaUserInfoModel> memberList;
    private final TextView addButton;
    private final TextView removeButton;
    private final TextView leaveButton;
    /**
     * Null until the first successful load; each reload replaces it.
     */
    private GroupRoom room;

    public MembersListPage(@NonNull Context context, String roomId, BiCallback<List<WaUserInfoModel>, Boolean> callback) {
        super(context);
        this.roomId = roomId;
        this.callback = callback;
        setBackgroundColor(0xFFF5F5F5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("讨论组成员");
        addView(titleBar);

        memberList = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new UserRow(getContext()) {
                    @Override
                    protected String label(WaUserInfoModel model) {
                        // The reference comparison holds because showRoom puts the very host
                        // object from room into the list, so only the host row gets the leader
                        // suffix.
                        return room != null && room.getHost() == model ? model.getNickName() + "（组长）" : model.getNickName();
                    }
                };
            }
        };
        addView(memberList);

        addButton = actionButton(context, "添加成员", new OnClickListener() {
            @Override
            public void onClick(View v) {
                editMembers(1);
            }
        });
        removeButton = actionButton(context, "删除成员", new OnClickListener() {
            @Override
            public void onClick(View v) {
                editMembers(-1);
            }
        });
        leaveButton = actionButton(context, "退出讨论组", new OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        // The request starts at once; buttons stay GONE and the list empty until the reply is
        // shown.
        loadRoom();
    }

    private TextView actionButton(Context context, String text, OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFF3D8AF7);
        button.setBackgroundColor(0xFFFFFFFF);
        // Every button starts hidden; showRoom decides which appear, and onMeasure and onLayout
        // skip hidden ones.
        button.setVisibility(GONE);
        button.setOnClickListener(listener);
        // Added straight to this page, which sizes and places the buttons itself.
        addView(button);
        return button;
    }

    private void loadRoom() {
        HttpClient.get(ROOM_URL + AppPrefs.getUid() + "&room=" + roomId, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                // A network error or null body ends in a toast, keeping whatever the page showed
                // before.
                if (e != null || body == null) {
                    StringUtils.showToast(getContext(), "加载失败，请稍后重试~");
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(body);
                    // The reply counts only when err_no is 0 and result is an object; a missing
                    // err_no reads as -1 and fails.
                    if (reply.optInt("err_no", -1) != 0 || reply.optJSONObject("result") == null) {
                        StringUtils.showToast(getContext(), "加载失败，请稍后重试~");
                        return;
                    }
                    // Errors thrown while GroupRoom.fromJson parses also land in the catch below.
                    showRoom(GroupRoom.fromJson(reply.getJSONObject("result")));
                } catch (Exception parseError) {
                    // the page stays empty
                    StringUtils.showToast(getContext(), "加载失败，请稍后重试~");
                }
            }
        });
    }

    private void showRoom(GroupRoom room) {
        this.room = room;
        // Host first when there is one, then members in the reply's order; the title counts both,
        // e.g. a host and 4 members shows 5.
        List<WaUserInfoModel> all = new ArrayList<>();
        if (room.getHost() != null) {
            all.add(room.getHost());
        }
        all.addAll(room.getMembers());
        memberList.getAdapter().replaceWith(all);
        titleBar.setTitle("讨论组成员(" + all.size() + ")");

        // Add and remove appear only for the host; leave appears only when the user is in the
        // members list, so a host not also listed there gets no leave button.
        boolean host = room.getHost() != null && room.getHost().getUserId() == AppPrefs.getUid();
        boolean member = false;
        for (WaUserInfoModel user : room.getMembers()) {
            member |= user.getUserId() == AppPrefs.getUid();
        }
        addButton.setVisibility(host ? VISIBLE : GONE);
        removeButton.setVisibility(host ? VISIBLE : GONE);
        leaveButton.setVisibility(member ? VISIBLE : GONE);
        // The number of visible buttons changes the list height, so layout must run again.
        requestLayout();
    }

    /** mode 1 adds, -1 removes; the room is loaded again after a change. */
    private void editMembers(final int mode) {
        // Before the room has loaded there is nothing to edit.
        if (room == null) {
            return;
        }
        MemberEditView editView = new MemberEditView(getContext(), mode, room, new ResultCallback2<List<WaUserInfoModel>>() {
            @Override
            public void onResult(List<WaUserInfoModel> users) {
                // Mode 1 reports the users as joined (true); any other mode, here -1, reports them
                // as left.
                callback.onResult(users, mode == 1);
                // Reloads so the list and buttons follow the server's state after the edit.
                loadRoom();
            }
        });
        AppController.getInstance().pushPage(editView);
    }

    private void leave() {
        if (room == null) {
            return;
        }
        // If the current user appears more than once, the last match is used; no match means
        // nothing is sent.
        WaUserInfoModel self = null;
        for (WaUserInfoModel user : room.getMembers()) {
            if (user.getUserId() == AppPrefs.getUid()) {
                self = user;
            }
        }
        if (self == null) {
            return;
        }
        // Built before the request so the callback reports exactly the user whose removal was
        // sent.
        final List<WaUserInfoModel> leaving = Collections.singletonList(self);
        try {
            JSONObject body = new JSONObject();
            body.put("room", room.getRoom());
            body.put("members", new JSONArray().put(self.getUserId()));
            HttpClient.post(REMOVE_URL, body.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String result) {
                    // Fails on a transport error or when StringUtils.isSuccessResponse rejects the
                    // reply; the page then stays open.
                    if (e != null || !StringUtils.isSuccessResponse(result)) {
                        StringUtils.showToast(getContext(), "退出失败，请稍后重试~");
                        return;
                    }
                    callback.onResult(leaving, false);
                    // Only after a confirmed removal is the callback told and the top view closed.
                    AppController.getInstance().closeTopView();
                }
            });
        } catch (Exception e) {
            // nothing is sent
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        int buttonHeight = LayoutUtil.dp(48);
        int buttons = 0;
        for (TextView button : new TextView[]{addButton, removeButton, leaveButton}) {
            if (button.getVisibility() != GONE) {
                buttons++;
                LayoutUtil.measureExactly(button, width, buttonHeight);
            }
        }
        // The list gets the height left after the title bar and the visible buttons, each taking
        // its height plus a 1 px gap. Example: height 1,920, title bar 150 and two 144 px buttons
        // leave 1,920 − 150 − 2 × 145 = 1,480; the max below keeps the result from going negative.
        int listHeight = height - titleBar.getMeasuredHeight() - buttons * (buttonHeight + 1);
        LayoutUtil.measureExactly(memberList, width, Math.max(0, listHeight));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(memberList, 0, titleBar.getMeasuredHeight());
        int y = memberList.getBottom();
        for (TextView button : new TextView[]{addButton, removeButton, leaveButton}) {
            if (button.getVisibility() != GONE) {
                // Buttons stack under the list with 1 px between them, so the page background
                // shows as a thin line.
                LayoutUtil.layout(button, 0, y + 1);
                y += button.getMeasuredHeight() + 1;
            }
        }
    }

    /** A user of a list: avatar and name (label); a tap opens the user's profile. */
    public static class UserRow extends WaBaseRecycleItem<WaUserInfoModel> {
        private final ImageView avatar;
        private final TextView name;
        /**
         * Avatar width and height in pixels; half of it is the corner radius, which makes the
         * avatar a circle.
         */
        private final int size = LayoutUtil.dp(40);

        public UserRow(Context context) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);
            avatar = new ImageView(context);
            addView(avatar);
            name = new TextView(context);
            name.setTextSize(15);
            name.setTextColor(0xFF222222);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name);
        }

        /**
         * Subclasses override this to decorate the name, as the room list does for the host.
         */
        protected String label(WaUserInfoModel model) {
            return model.getNickName();
        }

        @Override
        protected void onModelChanged(WaUserInfoModel model) {
            name.setText(label(model));
            LayoutUtil.loadRoundImage(avatar, model.getAvatar(), size, size, size / 2);
        }

        @Override
        public void onClick(View view) {
            // A tap before any model is bound does nothing.
            if (mModel != null) {
                FriendApi.openProfile(getContext(), mModel.getUserId());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutUtil.measureExactly(avatar, size, size);
            // The name may take the row width minus the avatar and 44 dp, ellipsized at its end
            // when longer.
            name.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - size - LayoutUtil.dp(44)), MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            // Every row is 60 dp tall whatever the name measures.
            setMeasuredDimension(width, LayoutUtil.dp(60));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int padding = LayoutUtil.dp(16);
            // Avatar and name are both centred vertically; the name starts 12 dp right of the
            // avatar.
            LayoutUtil.layout(avatar, padding, (getMeasuredHeight() - size) / 2);
            LayoutUtil.layout(name, avatar.getRight() + LayoutUtil.dp(12), (getMeasuredHeight() - name.getMeasuredHeight()) / 2);
        }
    }
}
