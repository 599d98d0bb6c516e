/*
 * Lets a user pick group members and award them a title with one HTTP POST. setProviders must be
 * called first: it gives the pick list its member and search sources and takes the group id that
 * grant sends. The title bar action runs askTitle, which checks the picks, opens an input dialog
 * and, on a non-blank entry, calls grant with the trimmed text. grant builds the JSON body and
 * posts it. On success it shows a toast and leaves the page; on failure it only shows a toast, so
 * the page and picks stay.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberProvider;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupSearchProvider;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.HttpClient;
import unnamed.InputDialog;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

/**
 * Page "专属头衔授予": pick members of the group (list and search), then "授予" asks for the title's
 * name and awards it to them.
 */
public class MemberTitleGrantView extends ViewGroup {

    static final String GRANT_URL = "https://chatbot.api.groupapp.example/group/user/award/title/post";

    private final TitleBar2 titleBar;
    private final WaContactsPickView pickView;
    /**
     * Stays null until setProviders runs; grant sends it under "group".
     */
    private String groupId;

    public MemberTitleGrantView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("专属头衔授予");
        titleBar.setActionText("授予");
        titleBar.setAction(new DelayedTask() {
            @Override
            public void execute() {
                askTitle();
            }
        });
        addView(titleBar);

        pickView = new WaContactsPickView(context);
        pickView.setSearchHint("搜索成员");
        addView(pickView);
    }

    public void setProviders(WaFansGroupMemberProvider memberProvider, WaFansGroupSearchProvider searchProvider) {
        // The id comes from the member provider, so the award goes to the same group the list
        // shows.
        groupId = memberProvider.getGroupId();
        pickView.setSearchProvider(searchProvider);
        pickView.setProvider(memberProvider);
    }

    private void askTitle() {
        final List<WaUserInfoModel> picked = pickView.getPickedContacts();
        // Checked before the dialog opens, so a request with no members never reaches the server.
        if (picked.isEmpty()) {
            StringUtils.showToast(getContext(), "请先选择成员");
            return;
        }
        // Replacing the action button's click listener below means that handler alone decides
        // whether the dialog closes.
        final InputDialog dialog = AppController.getInstance().showInputDialog(getContext(), "", "请输入头衔名称", null);
        dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                String title = dialog.getText();
                // Blank input keeps the dialog open with a toast. Example: "   " fails the trim
                // check, while "  VIP " is sent as "VIP".
                if (StringUtils.isEmpty(title) || title.trim().isEmpty()) {
                    StringUtils.showToast(getContext(), "头衔不能为空");
                    return;
                }
                // The dialog is dismissed before the request starts, so after a failed grant the
                // user has to reopen it.
                dialog.dismiss();
                grant(picked, title.trim());
            }
        });
    }

    private void grant(List<WaUserInfoModel> members, String title) {
        JSONObject body = new JSONObject();
        try {
            JSONArray uids = new JSONArray();
            for (WaUserInfoModel member : members) {
                // Only user ids are sent, taken from the list read when askTitle ran.
                uids.put(member.getUserId());
            }
            // The body holds the caller's uid from AppPrefs, the group id, the array of member
            // uids and the title.
            body.put("uid", AppPrefs.getUid());
            body.put("group", groupId);
            body.put("members", uids);
            body.put("title", title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClient.post(GRANT_URL, body.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String response) {
                // A transport error or a response that StringUtils.isSuccess rejects both count as
                // failure.
                if (e != null || !StringUtils.isSuccess(response)) {
                    StringUtils.showToast(getContext(), "授予失败，请稍后重试");
                    return;
                }
                StringUtils.showToast(getContext(), "授予成功");
                // On success the page closes itself through AppController.
                AppController.getInstance().goBack();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        // The title bar keeps its natural height, and the pick view gets exactly what remains of
        // the page's height.
        LayoutUtil.measureExactly(pickView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(pickView, 0, titleBar.getBottom());
    }
}
