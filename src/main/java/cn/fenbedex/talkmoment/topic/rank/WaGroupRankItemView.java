/*
 * Renders one row of a group ranking list: a rank badge, a round avatar, the group name with its
 * heat below, a ranking toggle button, and a bottom divider line. onModelChanged fills the row
 * from a TopicGroupModel, colours the badge by rank and loads the avatar through the image loader
 * with a circle transform. onMeasure and onLayout size and place the children by hand from dp
 * constants converted in the two-argument constructor. The one-argument constructor creates no
 * children, so binding, measuring or laying out such a row would dereference null fields.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaGroupRankItemView extends WaBaseRecycleItem<TopicGroupModel> {
    /**
     * All sizes here are in dp; the constructor converts them to pixels.
     */
    private static final int GROUP_RANK_ITEM_VIEW_HEIGHT = 60;
    private static final int RANK_TOP_BUTTON_HEIGHT = 22;
    private static final int RANK_TOP_BUTTON_WIDTH = 48;
    private static final int GROUP_NAME_WIDTH = 126;
    private static final int GROUP_AVATAR_SIZE = 42;
    private static final int GROUP_HEAT_VIEW_WIDTH = 80;
    private static final int GROUP_NAME_HEIGHT = 20;
    private static final int GROUP_HEAT_VIEW_HEIGHT = 17;
    private static final int COMMON_PADDING = 16;

    private TextView mRankView;
    private ImageView mAvatarView;
    TextView mNameView;
    HeatView mHeatView;
    ToggleButton mRankTopBtn;
    private View mLine;

    /**
     * Pixel values set only by the two-argument constructor; they stay zero with the other one.
     */
    private int mCommonPadding;
    private int mGroupRankItemViewHeight;
    private int mGroupNameWidth;
    private int mGroupNameHeight;
    private int mGroupHeatViewWidth;
    private int mGroupHeatViewHeight;
    private int mGroupAvatarSize;
    private int mRankTopButtonHeight;
    private int mRankTopButtonWidth;

    public WaGroupRankItemView(Context context) {
        super(context);
    }

    public WaGroupRankItemView(@NonNull Context context, final RankClickListener listener) {
        super(context);

        mCommonPadding = LayoutUtil.dp(COMMON_PADDING);
        mGroupRankItemViewHeight = LayoutUtil.dp(GROUP_RANK_ITEM_VIEW_HEIGHT);
        mGroupNameWidth = LayoutUtil.dp(GROUP_NAME_WIDTH);
        mGroupNameHeight = LayoutUtil.dp(GROUP_NAME_HEIGHT);
        mGroupHeatViewHeight = LayoutUtil.dp(GROUP_HEAT_VIEW_HEIGHT);
        mGroupHeatViewWidth = LayoutUtil.dp(GROUP_HEAT_VIEW_WIDTH);
        mGroupAvatarSize = LayoutUtil.dp(GROUP_AVATAR_SIZE);
        mRankTopButtonHeight = LayoutUtil.dp(RANK_TOP_BUTTON_HEIGHT);
        mRankTopButtonWidth = LayoutUtil.dp(RANK_TOP_BUTTON_WIDTH);

        mRankView = new TextView(context);
        mRankView.setTextSize(12);
        mRankView.setTextColor(0xffffffff);
        mRankView.setBackgroundColor(0xff8d9fae);
        mRankView.setGravity(Gravity.CENTER);
        addView(mRankView);

        mAvatarView = new BorderImageView(context);
        addView(mAvatarView);

        mNameView = new TextView(context);
        mNameView.setTextSize(14);
        mNameView.setTextColor(0xff424242);
        addView(mNameView);

        mHeatView = new HeatView(context);
        addView(mHeatView);

        mRankTopBtn = new ToggleButton(context);
        mRankTopBtn.setText("打榜");
        mRankTopBtn.setTextOff("打榜");
        mRankTopBtn.setTextOn("打榜");
        mRankTopBtn.setTextSize(13);
        // ToggleButton flips its checked state before onClick runs, so isChecked is the new state.
        // The listener fires only when the button turns on. Without a bound phone the flip is
        // undone.
        mRankTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(StringUtils.isEmpty())
                    return;
                if(!UserManager.getInstance().isPhoneBound()) {
                    mRankTopBtn.setChecked(!mRankTopBtn.isChecked());
                    UserManager.getInstance().openProfile();
                    return;
                }
                if (listener != null && mRankTopBtn.isChecked()) {
                    listener.selectItem(WaGroupRankItemView.this);
                }
            }
        });
        // ColorStateList takes the first entry that matches. The empty state set matches every
        // state, so it must come last as the unchecked fallback.
        int[][] texts = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] colors = new int[]{0xffffffff, 0xffff7a00};  //分别为选中后的Text颜色，和未选中的Text颜色
        ColorStateList colorStateList = new ColorStateList(texts, colors);
        mRankTopBtn.setTextColor(colorStateList);
        mRankTopBtn.setGravity(Gravity.CENTER);
        mRankTopBtn.setPadding(0, 0, 0, 0);
        mRankTopBtn.setBackgroundResource(R.drawable.bg_rank_top_button);
        addView(mRankTopBtn);

        mLine = new View(context);
        mLine.setBackgroundColor(0xffe5e5e5);
        addView(mLine);
    }

    /**
     * Lets code outside the row read or change the toggle's checked state.
     */
    public ToggleButton getRankTopBtn(){
        return mRankTopBtn;
    }

    @Override
    protected void onModelChanged(TopicGroupModel model) {

        // Replaces the plain background colour set in the constructor with a rounded shape
        // coloured by rank.
        mRankView.setBackground(getRankViewBg(model));
        // The rank is concatenated into a String because setText(int) would treat the number as a
        // resource id.
        mRankView.setText("" + model.rank);

        mNameView.setText(model.name);
        mHeatView.setHeatValue(model.getHeat());

        // The transform is built for the avatar's pixel size and created again on every bind.
        CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, mGroupAvatarSize);

        ImageLoader.with(getContext())
                .load(model.avatarUrl)
                .apply(new RequestOptions()
                        .strategy(ImageOptions.AVATAR)
                        .transform(circleTransform))
                .into(mAvatarView);

    }

    /**
     * Ranks 1, 2 and 3 each get their own colour, and every rank from 4 up shares the default
     * badge colour. A rank of 0 or below sets no colour, so the paint keeps its default.
     */
    private Drawable getRankViewBg(TopicGroupModel model) {
        int cornorRadius = LayoutUtil.dp(2);
        // Eight radii are x,y pairs for the four corners, all 2dp. With no inset or inner radii,
        // the shape is a filled rounded rectangle.
        RoundRectShape pgDrawable = new RoundRectShape(new float[]{cornorRadius, cornorRadius, cornorRadius, cornorRadius, cornorRadius, cornorRadius, cornorRadius, cornorRadius}, null, null);
        ShapeDrawable pgd = new ShapeDrawable(pgDrawable);
        pgd.getPaint().setAntiAlias(true);
        pgd.getPaint().setStyle(Paint.Style.FILL);

        if (model.rank == 1)
            pgd.getPaint().setColor(0xffff5252);
        if (model.rank == 2)
            pgd.getPaint().setColor(0xfffc935c);
        if (model.rank == 3)
            pgd.getPaint().setColor(0xffecc100);
        if (model.rank >= 4)
            pgd.getPaint().setColor(0xff8d9fae);

        return pgd;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The row height is fixed at 60dp whatever the parent asks; the width follows the spec
        // size.
        int height = mGroupRankItemViewHeight;

        LayoutUtil.measure(mRankView, mCommonPadding, mCommonPadding);
        LayoutUtil.measure(mAvatarView, mGroupAvatarSize, mGroupAvatarSize);
        LayoutUtil.measure(mNameView, mGroupNameWidth, mGroupNameHeight);
        LayoutUtil.measure(mHeatView, mGroupHeatViewWidth, mGroupHeatViewHeight);
        LayoutUtil.measure(mRankTopBtn, mRankTopButtonWidth, mRankTopButtonHeight);
        // A 1dp line, since the common padding is 16dp.
        LayoutUtil.measure(mLine, width, mCommonPadding / 16);

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int x = mCommonPadding;
        // Centres the 16dp badge vertically: (60 - 16) / 2 = 22dp.
        int y = (getMeasuredHeight() - mCommonPadding) / 2;
        LayoutUtil.layout(mRankView, x, y);

        // The avatar starts at 16 + 32 = 48dp, leaving a 16dp gap after the 16dp badge.
        x = x + mCommonPadding * 2;
        y = (getMeasuredHeight() - mGroupAvatarSize) / 2;
        LayoutUtil.layout(mAvatarView, x, y);

        // The name column starts at 48 + 42 + 8 = 98dp.
        x = x + mGroupAvatarSize + mCommonPadding / 2;
        // Centres the name, a 4dp gap and the heat view as one block: (60 - 20 - 17 - 4) / 2 ≈
        // 9.5dp from the top, with integer pixel division.
        y = (getMeasuredHeight() - mGroupNameHeight - mGroupHeatViewHeight - mCommonPadding / 4) / 2;
        LayoutUtil.layout(mNameView, x, y);

        y = y + mGroupNameHeight + mCommonPadding / 4;
        LayoutUtil.layout(mHeatView, x, y);

        // Right-aligns the toggle with a 16dp margin and centres it vertically.
        x = getMeasuredWidth() - mRankTopButtonWidth - mCommonPadding;
        y = (getMeasuredHeight() - mRankTopButtonHeight) / 2;
        LayoutUtil.layout(mRankTopBtn, x, y);

        x = mCommonPadding;
        // The 1dp divider sits on the bottom edge, starting 16dp from the left.
        y = getMeasuredHeight() - mCommonPadding / 16;
        LayoutUtil.layout(mLine, x, y);
    }
}
