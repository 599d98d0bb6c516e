/*
 * Builds a full-size screen with a title bar on top and a RecyclerView of forward-group rows
 * below, filled once from the list passed to the constructor. Every row is a
 * WaForwardGroupListItemView, and WaForwardGroupItemDecoration draws the separators. On detach it
 * recycles the decoration's shared static icon bitmap. Any decoration built later then decodes the
 * bitmap again.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.LayoutUtil;

/**
 * 带标题栏的群组列表layout
 */

public class WaForwardGroupListLayout extends FrameLayout {

    private TitleBar2 titleBar;
    private WaRecycleView<WaForwardGroupModel> recycleView;

    public WaForwardGroupListLayout(@NonNull Context context, ArrayList<WaForwardGroupModel> list, String name) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(name);
        addView(titleBar);

        recycleView = new WaRecycleView<WaForwardGroupModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaForwardGroupModel> getItemView(ViewGroup parent, int viewType) {
                // Ignores viewType; every position uses the same row class.
                return new WaForwardGroupListItemView(getContext());
            }
        };
        //增加分割线
        WaForwardGroupItemDecoration decoration = new WaForwardGroupItemDecoration(context);
        recycleView.addItemDecoration(decoration);

        addView(recycleView);

        // The list is added only here; later changes to the caller's list are not re-read.
        recycleView.getAdapter().addAll(list);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After the recycle, any decoration that is still drawing skips the icon, because
        // onDrawOver checks isRecycled.
        if (WaForwardGroupItemDecoration.iconBitmap != null && !WaForwardGroupItemDecoration.iconBitmap.isRecycled()) {
            WaForwardGroupItemDecoration.iconBitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measureExactly(titleBar, width, 0);
        // The recycler gets the height left below the title bar, e.g. 1920 - 144 = 1776px.
        LayoutUtil.measureExactly(recycleView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutAt(titleBar, 0, 0);
        // Stacks the recycler directly under the measured title bar, with no gap.
        LayoutUtil.layoutAt(recycleView, 0, titleBar.getMeasuredHeight());
    }
}
