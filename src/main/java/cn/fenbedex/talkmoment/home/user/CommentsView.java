/*
 * Lays out a page with a TitleBar2 above a CommentedListView that fills the rest of the height.
 * onMeasure gives the list the page height minus the header's measured height, and onLayout puts
 * the list at exactly that offset, so the two stay in step.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.LayoutUtil;

/**
 * Full-screen page "我评论的": a title bar on top, with the posts the user commented on below.
 */
public class CommentsView extends ViewGroup {

    private final TitleBar2 header;
    private final CommentedListView contentView;

    public CommentsView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        header = new TitleBar2(context);
        header.setTitle("我评论的");
        addView(header);

        contentView = new CommentedListView(context);
        // The list sits on the common background colour while the page itself is white.
        contentView.setBackgroundColor(LayoutUtil.getColor(R.color.xml_common_bg));
        addView(contentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.setSize(header, w, 0);
        // The header must be measured first, since its height decides the list's.
        LayoutUtil.setSize(contentView, w, h - header.getMeasuredHeight());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header, 0, 0);
        LayoutUtil.setPosition(contentView, 0, header.getMeasuredHeight());
    }

    /** The posts the user commented on. */
    static class CommentedListView extends RepositoryCardListView {

        CommentedListView(Context context) {
            super(context);
        }

        @Override
        protected void requestPage(Object[] args, long page, FansGroupRepository.FansGroupDataCallback callback) {
            // Ignores the request arguments and always asks for the current user's commented posts
            // by page.
            FansGroupRepository.getInstance().loadCommentedPosts(page, callback);
        }
    }
}
