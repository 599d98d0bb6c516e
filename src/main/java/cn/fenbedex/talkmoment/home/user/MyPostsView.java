/*
 * Full-screen page with a title bar on top and a posts list below it that fills the remaining
 * height. Measure and layout both split the page at the header's measured height.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;

public class MyPostsView extends ViewGroup{

    private TitleBar2 header;
    private final PostsListView contentView;

    public MyPostsView(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        header = new TitleBar2(context);
        header.setTitle("我投稿的");
        addView(header);

        contentView = new PostsListView(getContext());
        contentView.setBackgroundColor(LayoutUtil.getColor(R.color.xml_common_bg));
        addView(contentView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.setSize(header, w, 0);
        // The list height depends on the header's measured height, so the header must be sized
        // first.
        LayoutUtil.setSize(contentView, w, h - header.getMeasuredHeight());

        setMeasuredDimension(w,h);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header,0,0);
        // The list starts exactly at the header's bottom edge, so the two never overlap.
        LayoutUtil.setPosition(contentView,0,header.getMeasuredHeight());
    }
}
