/*
 * Shows the top three groups of a rank list as a podium row: second place on the left, the
 * champion in the middle, third on the right, with a thin divider along the bottom.
 * setTop3GroupRankModel stores the list and binds entries 0, 1 and 2 to the champion, second and
 * third items. Each item shows a framed circular avatar, the group name, the heat from getHeat and
 * a toggle button. A press that checks the button passes the isFastClick and isPhoneBound checks
 * before reaching the RankClickListener given to setRankListener. Tapping elsewhere on an item
 * enters that group.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaTop3GroupView extends FrameLayout {

    /**
     * Sizes shared by the items and their avatar frames; the champion uses the larger avatar and
     * icon sizes, the other two the smaller ones.
     */
    private int itemWidth = LayoutUtil.dp(110);
    private int itemHeight = LayoutUtil.dp(176);
    private int championAvatarSize = LayoutUtil.dp(110);
    private int podiumAvatarSize = LayoutUtil.dp(80);
    private int championIconSize = LayoutUtil.dp(72);
    private int secondIconSize = LayoutUtil.dp(62);
    private int nameHeight = LayoutUtil.dp(20);
    private int heatHeight = LayoutUtil.dp(18);
    private int heatWidth = LayoutUtil.dp(80);
    private int buttonHeight = LayoutUtil.dp(22);
    private int buttonWidth = LayoutUtil.dp(48);

    private Top3GroupItemView championItem;
    private Top3GroupItemView secondItem;
    private Top3GroupItemView thirdItem;
    private View dividerView;

    private ArrayList<TopicGroupModel> rankModels;
    private RankClickListener rankListener;

    /**
     * Selects, per item, the avatar size, the frame image and the icon size.
     */
    enum Podium {
        CHAMPION, // 冠军
        SECOND,   // 亚军
        THIRD     // 季军
    }

    class Top3GroupItemView extends WaGroupRankItemView {

        /**
         * Fixed at construction; decides the avatar frame size in onMeasure.
         */
        private Podium mRank;
        private PodiumAvatarView mAvatar;

        public Top3GroupItemView(@NonNull final Context context, Podium rank) {
            super(context);

            mRank = rank;

            mAvatar = new PodiumAvatarView(context, rank);
            addView(mAvatar);

            mNameView = new TextView(context);
            mNameView.setTextSize(14);
            mNameView.setTextColor(Color.WHITE);
            mNameView.setGravity(Gravity.CENTER);
            mNameView.setSingleLine(true);
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNameView);

            mHeatView = new HeatView(context);
            mHeatView.setTextColor(Color.WHITE);
            addView(mHeatView);

            mRankTopBtn = new ToggleButton(context);
            mRankTopBtn.setText("打榜");
            // Using the same label for on and off leaves the text colour as the only sign of the
            // checked state.
            mRankTopBtn.setTextOff("打榜");
            mRankTopBtn.setTextOn("打榜");
            mRankTopBtn.setTextSize(13);
            mRankTopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isFastClick()) {
                        mRankTopBtn.setChecked(!mRankTopBtn.isChecked());
                        return;
                    }

                    if (!UserManager.getInstance().isPhoneBound()) {
                        mRankTopBtn.setChecked(!mRankTopBtn.isChecked());
                        UserManager.getInstance().openProfile();
                        return;
                    }

                    if (rankListener != null && mRankTopBtn.isChecked()) {
                        rankListener.onRankClick(Top3GroupItemView.this);
                    }
                }
            });
            int[][] states = new int[][]{
                    new int[]{},
                    new int[]{android.R.attr.state_checked}
            };

            int[] colors = new int[]{
                    Color.WHITE,
                    0xFFFF7A00
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            mRankTopBtn.setTextColor(colorStateList);

            mRankTopBtn.setGravity(Gravity.CENTER);
            // Clearing the padding leaves the whole 48dp by 22dp button for the centred label.
            mRankTopBtn.setPadding(0, 0, 0, 0);
            mRankTopBtn.setBackgroundResource(R.mipmap.wt_btn_top1_bg);
            addView(mRankTopBtn);


            // 跳转到话题圈内
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FansGroupManager.getInstance().enterGroupById(context, mModel.groupId);
                }
            });
        }

        @Override
        protected void onModelChanged(TopicGroupModel model) {
            mNameView.setText(model.name);
            // getHeat returns the group's score field, not the figure from calculateHeat.
            mHeatView.setHeatValue(model.getHeat());
            mAvatar.loadAvatar(model.avatarUrl);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            int h = MeasureSpec.getSize(heightMeasureSpec);

            if (mRank == Podium.CHAMPION) {
                LayoutUtil.measure(mAvatar, championAvatarSize, championAvatarSize);
            } else {
                LayoutUtil.measure(mAvatar, podiumAvatarSize, podiumAvatarSize);
            }

            // The name box is podiumAvatarSize wide for every rank, including the champion.
            LayoutUtil.measure(mNameView, podiumAvatarSize, nameHeight);

            LayoutUtil.measure(mHeatView, heatWidth, heatHeight);

            LayoutUtil.measure(mRankTopBtn, buttonWidth, buttonHeight);

            // The item takes the size its parent gives, which WaTop3GroupView sets to itemWidth by
            // itemHeight.
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // Children stack upward from the bottom, each centred in itemWidth: in a 176dp item
            // the button starts at 154dp, the heat at 136dp and the name at 116dp.
            int left = (itemWidth - buttonWidth) / 2;
            int top = getMeasuredHeight() - buttonHeight;
            LayoutUtil.layout(mRankTopBtn, left, top);

            left = (itemWidth - heatWidth) / 2;
            top -= heatHeight;
            LayoutUtil.layout(mHeatView, left, top);

            left = (itemWidth - podiumAvatarSize) / 2;
            top -= nameHeight;
            LayoutUtil.layout(mNameView, left, top);

            // The avatar ends where the name begins, so the champion's 110dp frame starts at 6dp
            // and the 80dp frames start at 36dp.
            left = (itemWidth - mAvatar.getMeasuredWidth()) / 2;
            top -= mAvatar.getMeasuredHeight();
            LayoutUtil.layout(mAvatar, left, top);
        }
    }

    public WaTop3GroupView(@NonNull Context context) {
        super(context);

        // The creation order differs from the visual order; onLayout puts secondItem on the left.
        championItem = new Top3GroupItemView(context, Podium.CHAMPION);
        addView(championItem);
        secondItem = new Top3GroupItemView(context, Podium.SECOND);
        addView(secondItem);
        thirdItem = new Top3GroupItemView(context, Podium.THIRD);
        addView(thirdItem);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0xFFE5E5E5);
        addView(dividerView);

        setBackground(null);
    }

    /**
     * The list is kept by reference and must hold at least three entries, or get throws
     * IndexOutOfBoundsException; entries beyond the third are ignored.
     */
    public void setTop3GroupRankModel(ArrayList<TopicGroupModel> models) {
        rankModels = models;
        bindModels();
    }

    private void bindModels() {
        championItem.setModel(rankModels.get(0));
        secondItem.setModel(rankModels.get(1));
        thirdItem.setModel(rankModels.get(2));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Each item gets a fixed itemWidth by itemHeight box, and the divider is 1dp tall across
        // the full width.
        LayoutUtil.measure(championItem, itemWidth, itemHeight);
        LayoutUtil.measure(secondItem, itemWidth, itemHeight);
        LayoutUtil.measure(thirdItem, itemWidth, itemHeight);
        LayoutUtil.measure(dividerView, w, LayoutUtil.dp(1));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The three items are centred as one block: with a 360dp width, left is (360 - 330) / 2 =
        // 15dp, so second, champion and third start at 15, 125 and 235.
        int left = (getMeasuredWidth() - itemWidth * 3) / 2;
        int top = 0;
        LayoutUtil.layout(secondItem, left, top);

        left += itemWidth;
        LayoutUtil.layout(championItem, left, top);

        left += itemWidth;
        LayoutUtil.layout(thirdItem, left, top);

        // The divider sits on the bottom 1dp of this view.
        top = getMeasuredHeight() - LayoutUtil.dp(1);
        LayoutUtil.layout(dividerView, 0, top);
    }

    /**
     * A null listener is allowed, because the button's click handler checks for it.
     */
    public void setRankListener(RankClickListener l) {
        rankListener = l;
    }

    /**
     * Draws a rank-specific frame image across the whole view with a circular avatar inside it;
     * the frame is added after the avatar, so it draws on top.
     */
    class PodiumAvatarView extends FrameLayout {

        private ImageView avatarView;
        private View borderView;
        private Podium rank;

        public PodiumAvatarView(Context context, Podium rank) {
            super(context);

            this.rank = rank;
            avatarView = new BorderImageView(context);
            addView(avatarView);

            borderView = new View(context);

            if (rank == Podium.CHAMPION) {
                borderView.setBackgroundResource(R.mipmap.wt_border_top1);
            }

            if (rank == Podium.SECOND) {
                borderView.setBackgroundResource(R.mipmap.wt_border_top2);
            }

            if (rank == Podium.THIRD) {
                borderView.setBackgroundResource(R.mipmap.wt_border_top3);
            }


            addView(borderView);
        }

        /**
         * The transform size follows the rank: championIconSize for the champion, secondIconSize
         * for second and third alike.
         */
        public void loadAvatar(String url) {
            if (rank == Podium.CHAMPION) {
                CircleTransform transformation = new CircleTransform(WaApplication.appContext, championIconSize);
                ImageLoader.with(getContext())
                        .load(url)
                        .apply(new RequestOptions().cacheStrategy(ImageOptions.DEFAULT_CACHE).transform(transformation))
                        .into(avatarView);
            } else {
                CircleTransform transformation = new CircleTransform(WaApplication.appContext, secondIconSize);
                ImageLoader.with(getContext())
                        .load(url)
                        .apply(new RequestOptions().cacheStrategy(ImageOptions.DEFAULT_CACHE).transform(transformation))
                        .into(avatarView);
            }


        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            // The avatar keeps a fixed icon size while the frame fills the size the item gives,
            // 110dp for the champion and 80dp for the others.
            if (rank == Podium.CHAMPION) {
                LayoutUtil.measure(avatarView, championIconSize, championIconSize);
            } else {
                LayoutUtil.measure(avatarView, secondIconSize, secondIconSize);
            }

            LayoutUtil.measure(borderView, w, h);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            LayoutUtil.layout(borderView, 0, 0);

            int left;
            int top;
            // In a 110dp frame the 72dp champion avatar is centred horizontally at 19dp and placed
            // 28dp from the top, ending 10dp above the bottom.
            if (rank == Podium.CHAMPION) {
                left = (getMeasuredWidth() - championIconSize) / 2;
                top = LayoutUtil.dp(28);
            } else {
                left = (getMeasuredWidth() - secondIconSize) / 2;
                // This centres the avatar, then lifts it by 1/16 of the frame's height. For
                // example, an 80dp frame lifts it by 5dp.
                top = (getMeasuredHeight() - secondIconSize) / 2 - getMeasuredHeight() / 16;
            }

            LayoutUtil.layout(avatarView, left, top);
        }
    }
}
