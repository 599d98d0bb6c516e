/*
 * Fetches a single notification by key, then hands off by type. A "group_lego_post" closes this
 * page and opens the group notification detail for the post's lego id. A "group_subscribe_notify"
 * closes this page and enters the group by its id. While the request runs, the page shows a title
 * bar above a LoadingView. A parse or handling failure switches the LoadingView to its error
 * state, and its retry button repeats the same type and key lookup.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.JsonUtil;
import unnamed.LoadingView;
import unnamed.NotificationItem;
import unnamed.ViewUtils;

public class NotificationDetailView extends FrameLayout {

    private TitleBar2 titleBar;
    private LoadingView stateView;

    /**
     * type picks the branch in loadByKey and key is sent to the server; loading starts as soon as
     * the view is built.
     */
    public NotificationDetailView(@NonNull Context context, String type, final String key) {
        super(context);
        setBackgroundColor(ViewUtils.getColor(R.color.stream_background));

        titleBar = new TitleBar2(context);
        addView(titleBar);

        stateView = new LoadingView(context);
        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the full lookup with the same type and key captured by the
                // constructor.
                loadByKey(type, key);
            }
        });
        addView(stateView);

        loadByKey(type, key);
    }

    private void loadByKey(String type, String key) {
        // Switching on a String throws NullPointerException for a null type. A type other than the
        // two cases starts no request, so stateView never leaves its current state.
        switch (type) {
            case "group_lego_post":
                requestNotification(key, new ResultCallback2<NotificationItem>() {
                    @Override
                    public void onResult(NotificationItem item) {
                        try {
                            // A wrong model class, a null model or a null mLegoModel throws here,
                            // and the catch turns it into the error state.
                            WaGroupLegoPostModel model = (WaGroupLegoPostModel) item.model;

                            // The current page is closed before the next one opens, so the detail
                            // page takes its place instead of stacking on top of it.
                            AppController.getInstance().closePage(NotificationDetailView.class);
                            AppController.getInstance().openPage(new GroupNotificationDetailView(getContext(), model.mLegoModel.mId, true));
                        } catch (Exception e) {
                            stateView.showError();
                        }
                    }
                });
                break;
            case "group_subscribe_notify":
                requestNotification(key, new ResultCallback2<NotificationItem>() {
                    @Override
                    public void onResult(NotificationItem item) {
                        try {
                            WaGroupLegoPostModel model = (WaGroupLegoPostModel) item.model;
                            // The group id comes from mGroupModel rather than mLegoModel; a null
                            // along that path ends in the error state.
                            String gid = model.mGroupModel.mGroup;

                            AppController.getInstance().closePage(NotificationDetailView.class);
                            FansGroupManager.getInstance().enterGroupById(getContext(), gid);
                        } catch (Exception e) {
                            stateView.showError();
                        }
                    }
                });
                break;
        }
    }

    private void requestNotification(String key, final ResultCallback2<NotificationItem> callback) {
        // The exception argument is not checked on its own; success depends only on whether the
        // body parses into a JSONObject and then into a NotificationItem.
        HttpClient.get("https://api.service.example/note_center/user/notification/get?key=" + key, new HttpClient.HttpCallback() {
            @Override
            public void onResult(Exception e, String s) {
                JSONObject jsonObject = JsonUtil.parseObject(s);
                if (jsonObject == null) {
                    stateView.showError();
                    return;
                }

                // The callback runs only with a non-null item that has been mapped and had
                // parseModel called, so the callbacks can read item.model directly.
                NotificationItem item = JsonMapper.fromJson(NotificationItem.class, jsonObject);
                if (item == null) {
                    stateView.showError();
                    return;
                }

                item.parseModel();
                callback.onResult(item);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the title bar takes its
        // own height, and stateView fills whatever height is left.
        titleBar.measure(widthMeasureSpec, 0);
        ViewUtils.measure(stateView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title bar sits at the top and stateView starts right below it, offset by the title
        // bar's measured height.
        ViewUtils.layout(titleBar, 0, 0);
        ViewUtils.layout(stateView, 0, titleBar.getMeasuredHeight());
    }
}
