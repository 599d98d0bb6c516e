package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * The admins' grid: five member cells a row, with free slots after the members. Cells report
 * taps to the listener.
 */
public class WaMemberGridLayout extends WaRecycleView<WaMemberItemData> {

    private static final int COLUMNS = 5;
    private final WaMemberActionListener actionListener;

    public WaMemberGridLayout(Context context, WaMemberActionListener actionListener) {
        super(context);
        this.actionListener = actionListener;
        setLayoutManager(new GridLayoutManager(context, COLUMNS));
        setNestedScrollingEnabled(false);
    }

    @Override
    protected WaBaseRecycleItem<WaMemberItemData> getItemView(ViewGroup parent, int viewType) {
        return new WaMemberItemView(getContext(), actionListener);
    }
}
