/*
 * Shows a title bar above a WaContactsPickView and fills the picker once, from a single friend
 * list request made in the constructor. Each entry of the reply becomes a FriendEntry whose user
 * info goes to the picker, and the page keeps no selection state of its own.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendEntry;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

/**
 * Page "选择好友": the user's friends (arena/user/friend/list), with a search, to pick who may see
 * a post.
 */
public class FriendSelectPage extends ViewGroup {

    private final TitleBar2 titleBar;
    private final WaContactsPickView pickView;

    public FriendSelectPage(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("选择好友");
        addView(titleBar);

        pickView = new WaContactsPickView(context);
        pickView.setSearchHint("搜索好友");
        addView(pickView);

        // The current uid is sent both as uid and as other_uid, and the limit parameter asks for
        // at most 200 friends in this one request.
        HttpClient.get("https://chatbot.api.example/arena/user/friend/list?uid=" + AppPrefs.getUid()
                + "&other_uid=" + AppPrefs.getUid() + "&start_created_at=0&limit=200", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String data) {
                // The error argument is never read; only the reply text decides, and if it does
                // not parse as JSON a toast shows and the picker gets no data.
                JSONObject json = StringUtils.parseJson(data);
                if (json == null) {
                    StringUtils.showToast(getContext(), "网络错误，请稍后重试");
                    return;
                }
                // The list is read from the top level or, when it is missing there, from
                // result.list; when neither exists the picker is given an empty list.
                JSONArray array = json.optJSONArray("list");
                if (array == null && json.optJSONObject("result") != null) {
                    array = json.optJSONObject("result").optJSONArray("list");
                }
                List<WaUserInfoModel> friends = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    FriendEntry entry = new FriendEntry(array.optJSONObject(i));
                    // Entries without user info are skipped, so the picker can hold fewer people
                    // than the reply lists.
                    if (entry.userInfo != null) {
                        friends.add(entry.userInfo);
                    }
                }
                pickView.setData(friends);
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        // The picker gets exactly the height left under the title bar.
        LayoutUtil.measureExactly(pickView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(pickView, 0, titleBar.getBottom());
    }
}
