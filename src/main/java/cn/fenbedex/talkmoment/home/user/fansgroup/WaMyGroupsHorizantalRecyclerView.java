package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;

import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import unnamed.LayoutUtil;

/**
 * Horizontal strip of the groups the user joined, under a "我加入的圈子" header whose right side
 * carries the "see all" count. Subclasses supply the tile.
 */
public abstract class WaMyGroupsHorizantalRecyclerView extends WaHorizonalRecycleView<FansGroupModel, Object> {

    public WaMyGroupsHorizantalRecyclerView(Context context) {
        super(context);
        HeaderView header = new HeaderView(context);
        header.setTitle(0xff424242, 16, "我加入的圈子");
        header.boldTitle();
        setTitleView(header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mTitleView.measure(widthMeasureSpec, 0);
        // The strip spans the row's width, so its tiles scroll inside it.
        LayoutUtil.measure(mRecycleView, width, 0);
        setMeasuredDimension(width, mTitleView.getMeasuredHeight() + mRecycleView.getMeasuredHeight());
    }
}
