package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.EmptyConfig;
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
        contentView.setBackgroundColor(LayoutUtil.getColor(R.color.xml_common_bg));
        addView(contentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.setSize(header, w, 0);
        LayoutUtil.setSize(contentView, w, h - header.getMeasuredHeight());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header, 0, 0);
        LayoutUtil.setPosition(contentView, 0, header.getMeasuredHeight());
    }

    /** The posts the user commented on. */
    static class CommentedListView extends BaseCardListView {

        CommentedListView(Context context) {
            super(context);
        }

        @Override
        protected RecommendListAdapter createLoader(Object... args) {
            return new RecommendListAdapter(callbackListener) {
                @Override
                protected void loadPage(long page, FansGroupRepository.FansGroupDataCallback callback) {
                    FansGroupRepository.getInstance().loadCommentedPosts(page, callback);
                }
            };
        }

        @Override
        protected boolean usePullRefresh() {
            return false;
        }

        @Override
        protected void configureState(EmptyConfig config) {
            config.text = "空空如也~";
        }

        @Override
        protected void onCardUpdated(RecommendCard card) {
            FansGroupRepository.refreshCard(adapter, card);
        }
    }
}
