/*
 * Builds a topic rank screen: a title bar stacked above a loading content area, plus an inner row
 * view for one ranked topic. Each row shows a rank badge, the title, an enter icon, a follow-count
 * label and a horizontal list of group avatars, with a thin line at the bottom. The outer view's
 * size fields are shared by both inner row classes, which read them during measure and layout.
 * Tapping an avatar enters that group through FansGroupManager by the group's id.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RequestOptions;

public class WaGroupTopicRankView extends FrameLayout {

    /**
     * Pixel sizes read by the inner row views; unit is both the rank badge's side and the spacing
     * step of the row layout.
     */
    private int headerWidth;
    private int itemHeight;
    private int unit;
    private int topicWidth;
    private int topicHeight;
    private int enterIconSize;
    private int heatWidth;
    private int heatHeight;
    private int groupListHeight;

    private TitleBar2 headerView;
    private LoadingView contentView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        LayoutUtil.measure(headerView, width, 0);
        // The header is measured first because the content gets whatever height remains under it.
        LayoutUtil.measure(contentView, width, height - headerView.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(headerView, 0, 0);
        int top = 0 + headerView.getMeasuredHeight();
        LayoutUtil.layout(contentView, 0, top);
    }

    protected WaGroupTopicRankView() {
        super(null);
    }


    class WaGroupTopicRankItemView extends WaBaseRecycleItem<TopicRankItem> {

        private HeatView mHeatView;
        private TextView mTopicText;
        private TextView mRankView;
        private WaRecycleView mGroupListView;
        private View mLine;
        private View mEnterIconView;

        public WaGroupTopicRankItemView(@NonNull Context context) {
            super(context);

            mRankView = new TextView(context);
            mRankView.setGravity(Gravity.CENTER);
            mRankView.setTextSize(12);
            mRankView.setTextColor(Color.WHITE);
            addView(mRankView);

            mTopicText = new TextView(context);
            mTopicText.setTextSize(16);
            mTopicText.setTextColor(0xFF424242);
            addView(mTopicText);


            mEnterIconView = new View(context);
            mEnterIconView.setBackgroundResource(R.mipmap.wt_icon_register_more);
            addView(mEnterIconView);

            mHeatView = new HeatView(context);
            mHeatView.setHeatIcon(R.mipmap.wt_topic_ranklist_icon_hot);
            addView(mHeatView);

            // Every view type maps to WaGroupItemView, which the click handler below depends on
            // for its cast.
            mGroupListView = new WaRecycleView(context) {
                @Override
                protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                    return new WaGroupItemView(context);
                }
            };

            mGroupListView.setHeaderView(new DividerView(context));
            mGroupListView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
                @Override
                public void onItemClick(Object model, View view) {
                    // The model comes from the clicked row itself rather than the listener's model
                    // argument, and its groupId selects the group to enter.
                    TopicGroupModel topicGroupModel = ((WaGroupItemView) view).mModel;
                    FansGroupManager.getInstance().enterGroupById(context, topicGroupModel.groupId);
                }
            });
            mGroupListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            addView(mGroupListView);

            mLine = new View(context);
            mLine.setBackgroundColor(0xFFE5E5E5);
            addView(mLine);
        }

        /**
         * Builds a new rounded drawable on each bind; the eight radii are the x and y radius of
         * each of the four corners, all 2dp. Ranks 1, 2 and 3 each get their own fill colour, and
         * every rank from 4 up shares one, so rank 7 takes the last branch.
         */
        private void upRankView(TopicRankItem model) {

            float r = LayoutUtil.dp(2);
            RoundRectShape rect = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(rect);
            shapeDrawable.getPaint().setAntiAlias(true);
            shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

            if (model.rank == 1) {
                shapeDrawable.getPaint().setColor(0xFFFF5252);
            }
            if (model.rank == 2) {
                shapeDrawable.getPaint().setColor(0xFFFC935C);
            }

            if (model.rank == 3) {
                shapeDrawable.getPaint().setColor(0xFFECC100);
            }

            if (model.rank >= 4) {
                shapeDrawable.getPaint().setColor(0xFF8D9FAE);
            }

            mRankView.setBackground(shapeDrawable);
            // Concatenating with an empty string turns the int into text, since a bare int passed
            // to setText would be read as a string resource id.
            mRankView.setText("" + model.rank);
        }

        @Override
        protected void onModelChanged(TopicRankItem model) {
            upRankView(model);

            mTopicText.setText(model.title);
            // The heat view here shows the model's followCount after a fixed label, not a heat
            // value.
            mHeatView.setText("关注度 " + model.followCount);
            // Replaces the avatar list's contents with this topic's groups on every bind.
            mGroupListView.getAdapter().replaceWith(model.groups);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Row height is always itemHeight, whatever the parent's height spec allows.
            int height = itemHeight;

            LayoutUtil.measure(mRankView, unit, unit);

            LayoutUtil.measure(mTopicText, topicWidth, topicHeight);

            LayoutUtil.measure(mEnterIconView, enterIconSize, enterIconSize);

            LayoutUtil.measure(mHeatView, heatWidth, heatHeight);

            LayoutUtil.measure(mGroupListView, width, groupListHeight);

            // The bottom line is unit / 16 tall, so a 16dp unit gives a 1dp line.
            LayoutUtil.measure(mLine, width, unit / 16);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The badge is unit square and centred on the title row, which starts unit from the
            // top; with unit 16 and topicHeight 24 its top is 16 + 4 = 20.
            int left = unit;
            int top = unit + (topicHeight - unit) / 2;
            LayoutUtil.layout(mRankView, left, top);

            // The title starts at unit + unit / 2 + unit, the same x as the heat view's 2 * unit +
            // unit / 2 below, so the two align.
            left += unit / 2 + unit;
            top = unit;
            LayoutUtil.layout(mTopicText, left, top);

            // The enter icon keeps a unit margin from the right edge and is centred on the title
            // row like the badge.
            left = getMeasuredWidth() - unit - enterIconSize;
            top = unit + (topicHeight - enterIconSize) / 2;
            LayoutUtil.layout(mEnterIconView, left, top);

            left = 2 * unit + unit / 2;
            top = unit + topicHeight + unit / 2;
            LayoutUtil.layout(mHeatView, left, top);

            // The avatar list spans the full width from x 0, half a unit below the heat view.
            top += heatHeight + unit / 2;
            LayoutUtil.layout(mGroupListView, 0, top);

            left = unit;
            // The line is pinned to the bottom using its own measured height and indented by unit
            // on the left.
            top = getMeasuredHeight() - mLine.getMeasuredHeight();
            LayoutUtil.layout(mLine, left, top);
        }

        /**
         * Blank white spacer whose width is headerWidth and whose height comes from the parent's
         * spec.
         */
        class DividerView extends View {

            public DividerView(Context context) {
                super(context);
                setBackgroundColor(Color.WHITE);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(headerWidth, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        /**
         * Shows one group avatar, loaded through ImageLoader with the default cache strategy and a
         * CircleTransform built from groupListHeight.
         */
        class WaGroupItemView extends WaBaseRecycleItem<TopicGroupModel> {

            private ImageView mGroupAvatar;

            public WaGroupItemView(@NonNull Context context) {
                super(context);

                mGroupAvatar = new BorderImageView(context);
                addView(mGroupAvatar);
            }

            @Override
            protected void onModelChanged(TopicGroupModel model) {
                CircleTransform transformation = new CircleTransform(WaApplication.appContext, groupListHeight);
                ImageLoader.with(getContext())
                        .load(model.avatarUrl)
                        .apply(new RequestOptions().cacheStrategy(ImageOptions.DEFAULT_CACHE).transform(transformation))
                        .into(mGroupAvatar);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Each slot holds a groupListHeight square avatar at 0, 0 plus unit of empty space
                // on its right; with 40 and 16 the slot is 56 wide.
                int width = groupListHeight + unit;
                int height = groupListHeight;

                LayoutUtil.measure(mGroupAvatar, groupListHeight, groupListHeight);

                setMeasuredDimension(width, height);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                LayoutUtil.layout(mGroupAvatar, 0, 0);
            }
        }
    }
}
