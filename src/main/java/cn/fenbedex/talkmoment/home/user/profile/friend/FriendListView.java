/*
 * Shows another user's friend list under a title bar, paged 20 at a time by a FriendProvider whose
 * loader fetches each page over HTTP. Each response goes to setModels. setModels parses the rows
 * into FriendEntry objects, moves the provider's cursor to the last row's created_at, marks the
 * end on a short or empty page, and passes the user models to appendModels, which adds them to the
 * adapter in a posted task. The footer's action asks the provider for the next page.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import android.content.Context;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.PageLoader;
import unnamed.StringUtils;

public class FriendListView extends FrameLayout {
    private TitleBar2 titleBar;
    private LoadingView refreshLayout;
    private WaRecycleView<WaUserInfoModel> recyclerView;

    private WaRecycleAdapter adapter;

    private RecycleFooterView footerView;

    private FriendProvider dataProvider;

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    /**
     * Runs the adapter update as a DelayedTask. When the adapter was empty before this batch, the
     * list scrolls to the top so the first page starts at its first row.
     */
    private void appendModels(ArrayList<FriendEntry> data) {
        final ArrayList<WaUserInfoModel> models = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            models.add(data.get(i).userInfo);
        }

        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void execute() {
                boolean isEmpty = adapter.isEmpty();
                adapter.addAll(models);
                if (isEmpty) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    public void setModels(JSONArray data) {
        // An empty array leaves the cursor untouched and marks that nothing further remains.
        if (data.length() == 0) {
            // 暂无更多
            dataProvider.setNoMoreData(true);
            if (adapter.isEmpty()) {
                footerView.showEmpty();
                refreshLayout.setEmptyState(true);
            } else {
                footerView.showEnd();
            }
            return;
        }
        // Any non-empty array clears the empty state, even if every row is later dropped.
        refreshLayout.setEmptyState(false);

        ArrayList<FriendEntry> entries = new ArrayList<>();
        // Rows that fail JSON access or parse without userInfo are skipped, so entries can be
        // shorter than the raw array.
        for (int i = 0; i < data.length(); i++) {
            try {
                FriendEntry entry = new FriendEntry(data.getJSONObject(i));
                if (entry.userInfo != null) {
                    entries.add(entry);
                }
            } catch (JSONException exp) {

            }
        }

        // If every row was skipped, the cursor, the end marker and the adapter stay as they were.
        if (entries.isEmpty()) {
            return;
        }

        // 记录本地已经同步的数据中最后一条数据，方便之后同步的时候
        dataProvider.setCursor(entries.get(entries.size() - 1).getTime());

        // The end test counts raw rows, not kept entries. Example: 20 rows with 3 invalid still
        // count as a full page, while 19 rows close paging.
        if (data.length() < 20) {
            // 没有了
            dataProvider.setNoMoreData(true);
            footerView.showEnd();
        }

        appendModels(entries);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets the full width and an unspecified height. The loading view is forced
        // to the rest, e.g. 1920 - 144 = 1776 px below a 144 px title bar.
        titleBar.measure(widthMeasureSpec, 0);
        LayoutUtil.measureExactly(refreshLayout, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(titleBar, 0, 0);
        LayoutUtil.layoutAt(refreshLayout, 0, titleBar.getMeasuredHeight());
    }

    protected FriendListView() {
        super(null);
    }

    /**
     * uid's friends as the user may see them, 20 a page from the newest; the footer asks for the
     * next page when it comes into view.
     */
    public FriendListView(Context context, final int uid) {
        super(context);
        setBackgroundColor(0xffffffff);
        titleBar = new TitleBar2(context);
        addView(titleBar);

        recyclerView = new FriendRecycleView(this, context);
        adapter = recyclerView.getAdapter();
        footerView = new RecycleFooterView(context);
        recyclerView.setFooterView(footerView);
        refreshLayout = new LoadingView(context);
        refreshLayout.setContent(recyclerView);
        addView(refreshLayout);

        dataProvider = new FriendProvider();
        dataProvider.setLoader(new PageLoader<FriendEntry>() {
            @Override
            public void load(long cursor, final ResultCallback2<ArrayList<FriendEntry>> callback) {
                // Requests one page of up to 20 friends of uid, passing the cursor as
                // start_created_at and the current user's id alongside uid.
                HttpClient.get("https://chatbot.api.example/arena/user/friend/list?uid=" + AppPrefs.getUid() + "&other_uid=" + uid
                        + "&start_created_at=" + cursor + "&limit=20", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception e, String data) {
                        // The exception argument is not read. A body that does not parse as JSON
                        // shows the load-failed footer, and a JSON object without a list is
                        // treated as an empty page.
                        JSONObject json = StringUtils.parseJson(data);
                        if (json == null) {
                            footerView.showLoadFailed();
                        } else {
                            // setModels moves the cursor and marks the end itself.
                            setModels(json.has("list") ? json.optJSONArray("list") : new JSONArray());
                        }
                        // The loader callback is completed with null after either branch; the rows
                        // reach the list through setModels, not through this callback.
                        callback.onResult(null);
                    }
                });
            }
        });
        // Created at 0: the newest page.
        dataProvider.setStartId(0);
        footerView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onAction() {
                dataProvider.loadNextPage();
            }
        });
        dataProvider.load();
    }
}
