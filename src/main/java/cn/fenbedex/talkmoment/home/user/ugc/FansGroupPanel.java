/*
 * Shows the user's groups in a list that sits inside a LoadingView, which switches between
 * loading, error, empty and content states. The constructor shows the loading state and asks
 * FansGroupManager.loadUserGroups for the groups; the callback collects them over several calls
 * and fills the list only when the recommended groups arrive. Each row gets the publish flag and
 * the panel itself, and reports taps to the listener. onSelectChanged and reset clear the picks
 * stored on the models, and getSelectedModels reads them back from the adapter.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.EmptyConfig;
import unnamed.LayoutUtil;
import unnamed.LoadingView;

/**
 * The user's groups to pick from when a post is shared or published to groups, one
 * WaSelectGroupItem row each. The listener hears every change of the picks; in publish mode a new
 * pick replaces the old one.
 */
public class FansGroupPanel extends ViewGroup {

    /**
     * Read by onSelectChanged, and handed to every row that getItemView builds.
     */
    private final boolean publish;
    private final ResultCallback<FansGroupModel> listener;
    private final WaRecycleView<FansGroupModel> listView;
    private final LoadingView stateLayout;

    public FansGroupPanel(Context context, boolean publish, String shareScene,
                          ResultCallback<FansGroupModel> listener, final ErrorCallback errorCallback) {
        super(context);
        this.publish = publish;
        this.listener = listener;

        // getItemView builds a new WaSelectGroupItem for each row view; its ResultCallback2 result
        // goes to the panel's listener with null as the first argument.
        listView = new WaRecycleView<FansGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroupModel> getItemView(ViewGroup parent, int viewType) {
                return new WaSelectGroupItem(getContext(), FansGroupPanel.this.publish, FansGroupPanel.this,
                        new ResultCallback2<FansGroupModel>() {
                            @Override
                            public void onResult(FansGroupModel model) {
                                FansGroupPanel.this.listener.onResult(null, model);
                            }
                        });
            }
        };

        // The state layout wraps the list; "还没有加入圈子" is the text shown when setEmpty(true) is
        // called in onRecommendedGroups.
        stateLayout = new LoadingView(context);
        EmptyConfig config = new EmptyConfig();
        config.text = "还没有加入圈子";
        stateLayout.setConfig(config);
        stateLayout.setContent(listView);
        addView(stateLayout);

        // Loading stays on screen until the callback reaches onEmpty (error state) or
        // onRecommendedGroups (list or empty state).
        stateLayout.showLoading();
        FansGroupManager.getInstance().loadUserGroups(new FansGroupManager.GroupListCallback() {
            // Collects the groups across the callback's calls in the order they arrive. Nothing is
            // shown until onRecommendedGroups, so that call ends the load.
            private final ArrayList<FansGroupModel> groups = new ArrayList<>();

            @Override
            public void onEmpty() {
                // An empty answer counts as a failure: the error state shows, errorCallback hears
                // an exception, and the list is never filled.
                stateLayout.showError();
                errorCallback.onError(new Exception("load failed"));
            }

            @Override
            public void onHostGroup(FansGroupModel model) {
                groups.add(model);
            }

            @Override
            public void onOwnedGroups(ArrayList<FansGroupModel> owns) {
                groups.addAll(owns);
            }

            @Override
            public void onOtherGroups(ArrayList<FansGroupModel> others) {
                groups.addAll(others);
            }

            @Override
            public void onJoinedGroups(ArrayList<FansGroupModel> joins) {
                groups.addAll(joins);
            }

            @Override
            public void onRecommendedGroups(ArrayList<FansGroupModel> recommends) {
                // The groups before the recommended ones are the user's own, so each is joined;
                // a recommended one keeps the server's flag and shows a join button until joined.
                for (FansGroupModel group : groups) {
                    // Example: a host group and two joined groups are collected first and marked
                    // joined; three recommended groups are then appended with their own flags, and
                    // the list shows six rows.
                    group.joined = true;
                }
                groups.addAll(recommends);
                listView.getAdapter().replaceWith(groups);
                // The empty state shows only when every list, the recommended one included, was
                // empty.
                stateLayout.setEmpty(groups.isEmpty());
            }
        });
    }

    /** The groups picked now. */
    public ArrayList<FansGroupModel> getSelectedModels() {
        ArrayList<FansGroupModel> selected = new ArrayList<>();
        // Walks the adapter's models in list order, so picks come back in the order the rows are
        // shown.
        for (FansGroupModel model : listView.getAdapter()) {
            if (model.selected) {
                selected.add(model);
            }
        }
        return selected;
    }

    /** A row is about to change its pick; in publish mode only one group stays picked. */
    public void onSelectChanged() {
        // In share mode picks add up; in publish mode every pick is cleared here, so at most one
        // stays once the row sets its own flag after this call.
        if (publish) {
            reset();
        }
    }

    /** Drops every pick. */
    public void reset() {
        // notifyChanged is called only for models that were picked, so rows that did not change
        // are not redrawn.
        for (FansGroupModel model : listView.getAdapter()) {
            if (model.selected) {
                model.selected = false;
                model.notifyChanged();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel takes the full size its parent offers, and the state layout is measured to
        // exactly that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measureExactly(stateLayout, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The state layout goes at the panel's top-left corner; because it was measured to the
        // panel's full size, it fills the panel.
        LayoutUtil.layout(stateLayout, 0, 0);
    }
}
