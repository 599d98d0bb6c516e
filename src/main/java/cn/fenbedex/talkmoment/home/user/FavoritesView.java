/*
 * Shows a favourites page: a title bar at the top and a FavoritesListView filling the rest,
 * measured and laid out by hand in that order. The list gets the page background colour, so it
 * stands apart from the white page behind the bar.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;

public class FavoritesView extends ViewGroup {
    private FavoritesListView contentView;
    private TitleBar2 titleBar;

    public FavoritesView(Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        this.titleBar = new TitleBar2(context);
        this.titleBar.setTitle("我收藏的");
        this.addView(this.titleBar);
        this.contentView = new FavoritesListView(this.getContext());
        this.contentView.setBackgroundColor(LayoutUtil.getColor(R.color.colorBackground));
        this.addView(this.contentView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The bar is measured before the list because the list's height is the page height minus
        // the bar's measured height.
        LayoutUtil.measure(this.titleBar, width, 0);
        LayoutUtil.measure(this.contentView, width, height - this.titleBar.getMeasuredHeight());
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        LayoutUtil.layout(this.titleBar, x, y);
        // The list starts at the bar's measured bottom, so the two never overlap.
        y += this.titleBar.getMeasuredHeight();
        LayoutUtil.layout(this.contentView, x, y);
    }
}
