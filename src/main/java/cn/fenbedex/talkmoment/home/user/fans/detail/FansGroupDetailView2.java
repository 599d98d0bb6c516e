/*
 * Builds a full-screen group detail page, with a title bar stacked above a loading-state container
 * that wraps a scrollable detail view. On construction it fetches the group's detail, fills the
 * shared FansGroupModel in place from the response, and hands that model to the detail view. The
 * same fetch runs again on retry and whenever the detail view signals an update. Owners and admins
 * get a settings action that opens an edit page sharing the same model and header; when that page
 * closes, the detail view is refreshed from the model. While the page is attached the status bar
 * is white, and after it detaches the bar is set to black.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ActivityRouter;
import unnamed.EventTracker;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.OnSafeClickListener;
import unnamed.StatusBarUtils;

public class FansGroupDetailView2 extends ViewGroup{
    private TitleBar2 titleBar;
    private LoadingView stateLayout;
    private FansGroupDetailView infoView;
    /**
     * Shared mutable model. loadGroup fills it in place, and the edit page receives this same
     * instance, so infoView can re-read it after edits.
     */
    private FansGroupModel groupModel;
    /**
     * Stays null until setFansGroupHeader is called. The settings action passes whatever value is
     * set at click time.
     */
    private WaFansGroupHeaderView header;

    public FansGroupDetailView2(final Context context, final FansGroupModel model) {
        super(context);
        this.setBackgroundColor(0xfff1f3f5);
        this.groupModel = model;
        EventTracker.getInstance().track(context,"fanquan_timeline_detail");
        titleBar = new TitleBar2((context));
        titleBar.setTitle("圈子资料");
        // The settings action and its icon are added only for owners or admins; other viewers get
        // a plain title bar.
        if (groupModel.isOwner() || groupModel.isAdmin()) {
            titleBar.setActionDrawable(R.drawable.ic_setting);
            titleBar.setAction(new DelayedTask() {
                @Override
                public void run() {
                    FansGroupEditView page = new FansGroupEditView(context, groupModel);
                    page.setFansGroupHeaderView(header);
                    AppController.getInstance().openPage(page, new ActivityRouter.OnCloseListener(){
                        @Override
                        public void onClose() {
                            // Re-reads the shared model instance without fetching from the server
                            // again.
                            infoView.setFansGroupModel(groupModel);
                        }
                    });
                }
            });
        }
        addView(titleBar);

        infoView = new FansGroupDetailView(context);
        // The detail view can ask for a fresh server load, for example after it changes something,
        // by running this task.
        infoView.setUpdateListener(new DelayedTask() {
            @Override
            public void run() {
                loadGroup(model.groupId);
            }
        });
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(infoView);

        stateLayout = new LoadingView(context);
        stateLayout.setContent(scrollView);
        stateLayout.setOnRetryListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                loadGroup(model.groupId);
            }
        });
        addView(stateLayout);

        // Initial fetch. stateLayout shows the loading state until the callback arrives.
        loadGroup(model.groupId);
    }

    /**
     * Switches to loading, then handles the result. A null result shows the error state, whose
     * retry calls back here. Otherwise it shows the content, copies the response fields into
     * groupModel through fillGroup, pushes the model to infoView and requests layout because the
     * content height may have changed.
     */
    private void loadGroup(String groupId){
        stateLayout.showLoading();
        FansGroupManager.getInstance().getGroupDetail(groupId, new ResultCallback2<org.json.JSONObject>() {
            @Override
            public void onResult(org.json.JSONObject res) {
                if(res == null){
                    stateLayout.showError();
                    return;
                }

                stateLayout.showContent();
                FansGroupManager.fillGroup(res, groupModel);
                infoView.setFansGroupModel(groupModel);
                requestLayout();
            }
        });
    }

    public void setFansGroupHeader(WaFansGroupHeaderView header) {
        this.header = header;
        infoView.setFansGroupHeaderView(header);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Casts the context to Activity, so this view must be built with an Activity context;
        // otherwise a ClassCastException is thrown here.
        StatusBarUtils.setStatusBarColor((Activity) getContext(), Color.WHITE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtils.setStatusBarColor((Activity) getContext(),Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the parent's full size. The title bar is measured with 0 as its height argument,
        // and the state layout gets what remains; for example, 1920 total with a 144-pixel bar
        // leaves 1776.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(stateLayout, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Stacks both children at the left edge: the title bar at the top, and the state layout
        // starting at the bar's measured height.
        int top = 0;
        LayoutUtil.layout(titleBar, 0, top);
        top += titleBar.getMeasuredHeight();
        LayoutUtil.layout(stateLayout, 0, top);
    }
}
