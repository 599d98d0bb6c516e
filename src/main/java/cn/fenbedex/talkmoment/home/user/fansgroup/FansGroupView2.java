/*
 * Hosts one FansGroupDetailView2 and rebuilds it when needed. While attached it is an observer on
 * FansGroupManager, and each notification binds again with the same model and config. fetchDetail
 * is then taken from isGroupSelected for the group id. canLeave passes straight through to the
 * current detail view.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback2;

public class FansGroupView2 extends FrameLayout implements ResultCallback2 {

    private FansGroupDetailView2 detailView;
    private FansGroupModel model;

    public FansGroupView2(@NonNull Context context) {
        super(context);
    }

    private FansGroupConfig config;
    /**
     * Each call builds a fresh detail view and swaps it in for the old one. fetchDetail becomes
     * that view's tabEditable flag, and config must be non-null for bindConfig.
     */
    public void bind(boolean fetchDetail, FansGroupModel model, FansGroupConfig config) {
        this.model = model;
        this.config  = config;
        detailView = new FansGroupDetailView2(getContext(), model, fetchDetail).bindConfig(config);

        removeAllViews();
        addView(detailView);
    }

    /**
     * Requires bind to have run, since detailView is null until then.
     */
    public boolean canLeave() {
        return detailView.canLeave();
    }

    // Registered while attached to a window; it is removed in onDetachedFromWindow.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FansGroupManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FansGroupManager.getInstance().removeObserver(this);
    }

    // Rebuilds the detail view whenever the group manager reports a change
    @Override
    public void onResult(Object data) {
        // Notifications that arrive before the first bind are ignored.
        if (model == null) {
            return;
        }
        bind(FansGroupManager.getInstance().isGroupSelected(model.groupId), model, config);
    }
}
