/*
 * Full-screen page with a title bar on top and, below it, a likes list for the current user's id
 * that fills the rest of the height.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;
import unnamed.UserManager;

public class MyLikesView extends ViewGroup{
    private TitleBar2 header;
    private final LikesListView contentView;

    public MyLikesView(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        header = new TitleBar2(context);
        header.setTitle("我赞过的");
        addView(header);

        // The user id is read once, at construction, and handed to the list.
        contentView = new LikesListView(getContext(), UserManager.getInstance().getUserId());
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
        // The header is sized first because the list takes whatever height is left. For example,
        // an 800px page with a 56px header leaves 744px for the list.
        LayoutUtil.setSize(contentView, w, h - header.getMeasuredHeight());

        setMeasuredDimension(w,h);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header,0,0);
        LayoutUtil.setPosition(contentView,0,header.getMeasuredHeight());
    }
}
