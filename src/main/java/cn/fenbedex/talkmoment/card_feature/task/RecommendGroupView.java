/*
 * Shows a title bar above a recycler list of recommended fans groups, with each row set to show
 * bean updates. The constructor requests up to 20 recommended groups once. It parses the
 * "result.list" array into group models and marks each one recommended. It then posts a task to
 * AppController that adds the groups to the adapter. Request or parse failures leave the list
 * empty and show no error.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.TalkItemDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaSelfFansGroupViewItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.StringUtils;
import unnamed.UserManager;
import unnamed.ViewUtils;

public class RecommendGroupView extends FrameLayout {

    private TitleBar2 titleBar;
    private WaRecycleView recycleView;
    private WaRecycleAdapter adapter;

    public RecommendGroupView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xfff1f3f5);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("加入圈子•加入领聊豆");
        addView(titleBar);

        recycleView = new WaRecycleView(getContext()) {

            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                // Every viewType gets the same row class, and each row is told to show bean
                // updates.
                WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                item.setShowBeansUpdate(true);
                return item;
            }
        };

        recycleView.addItemDecoration(new TalkItemDecoration(context));
        addView(recycleView);
        adapter = recycleView.getAdapter();

        // Groups are requested once from the constructor; this view has no retry or reload path.
        loadRecommendGroups();
    }

    private void loadRecommendGroups() {
        HttpClient.getInBackground("https://api.service.example/group/task/daily/recommend/group?uid="
                        + UserManager.getInstance().getUserId() + "&limit=20",
                new HttpClient.HttpCallback() {
                    @Override
                    public void onResult(Exception e, String s) {
                        // A failed request or empty body returns without posting anything, so the
                        // list stays empty.
                        if (e != null || StringUtils.isEmpty(s)) {
                            return;
                        }

                        try {
                            // A malformed body makes the JSONObject constructor throw, which the
                            // catch below handles. The groups are read from result.list.
                            JSONObject object = new JSONObject(s);
                            object = object.optJSONObject("result");
                            if (object == null) {
                                return;
                            }
                            JSONArray array = object.optJSONArray("list");
                            if (array == null) {
                                return;
                            }
                            final List<FansGroupModel> groups = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // If an entry is not an object, getJSONObject throws, and the
                                // whole batch is dropped, because the adapter update happens only
                                // after the loop finishes.
                                groups.add(FansGroupManager.parseGroup(array.getJSONObject(i)));
                            }

                            // groups is never null at this point. The useful check is isEmpty,
                            // which skips posting when "list" is an empty array.
                            if (groups == null || groups.isEmpty()) {
                                return;
                            }

                            for (FansGroupModel groupModel : groups) {
                                // The recommended flag is set on every model before the task is
                                // posted, so each row sees it when the models reach the adapter.
                                groupModel.recommended = true;
                            }
                            // the callback runs off the UI thread; the adapter is updated on it
                            AppController.getInstance().post(new DelayedTask() {
                                @Override
                                public void execute() {
                                    adapter.addAll(groups);
                                }
                            });
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the title bar takes its own height,
        // and the recycler gets the height that is left.
        titleBar.measure(widthMeasureSpec, 0);
        ViewUtils.measure(recycleView, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layout(titleBar, 0, 0);
        // titleBar is laid out first at (0, 0), so its getBottom() already equals its measured
        // height when it is used as the recycler's top.
        ViewUtils.layout(recycleView, 0, titleBar.getBottom());
    }
}
