/*
 * Shows a fixed-height card of members who hold a custom title, with a heading, a count and more
 * button on the right, and a five-column grid of members below. setMemberWithTitle posts a task
 * through AppController that refills the grid and sets the count. That task also makes both the
 * count and the more button push a WaAwardMemberTitleDisplayView with the same list. Each grid
 * cell draws a round avatar, the member's title on a purple badge over the avatar's lower edge,
 * and the nickname, and tapping a cell opens that user's profile card. release passes on to the
 * grid.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;

import com.lzy.imagepicker.view.GridSpacingItemDecoration;

import java.util.ArrayList;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.LoadOptions;
import unnamed.OnSafeClickListener;
import unnamed.Releasable;

public class WaMemberTitleView extends FrameLayout implements Releasable {

    private TitleView titleView;
    private TextView countView;
    private View moreButton;

    private MemberTitleListView memberList;

    private int itemHeight;

    public WaMemberTitleView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        // The card is always 138dp tall, whatever height the parent offers.
        itemHeight = LayoutUtil.dpToPx(138);

        titleView = new TitleView(context);
        titleView.setText("专属头衔");
        this.addView(titleView);

        countView = new TextView(context);
        countView.setTextSize(14);
        countView.setTextColor(0xffa6a6a6);
        countView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The count reads "10" until setMemberWithTitle's task sets it to the list size.
        countView.setText("10");
        this.addView(countView);

        moreButton = new View(context);
        moreButton.setBackgroundResource(R.drawable.wt_fg_more);

        this.addView(moreButton);
        memberList = new MemberTitleListView(context);

        this.addView(memberList);
    }

    /**
     * Once a setMemberWithTitle task runs, it replaces this listener on the more button with its
     * own.
     */
    public void setOnClickTitleListener(OnClickListener listener) {
        moreButton.setOnClickListener(listener);
    }

    public void setMemberWithTitle(final ArrayList<WaSortableUserInfoModel> models) {
        // The refill happens when AppController runs the posted task, not during this call, so
        // right after it returns the count and listeners are still the old ones.
        AppController.getInstance().post(new DelayedTask() {
            @Override
            public void runTask() {
                // Clearing before adding makes each call replace the grid's contents rather than
                // append to them.
                memberList.getAdapter().clear();
                memberList.getAdapter().addAll(models);
                countView.setText("" + models.size());
                // Both listeners capture the same models list and push a new page on every tap.
                moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppController.getInstance().pushView(new WaAwardMemberTitleDisplayView(getContext(), models));
                    }
                });
                countView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppController.getInstance().pushView(new WaAwardMemberTitleDisplayView(getContext(), models));
                    }
                });
            }
        });
    }

    class MemberTitleListView extends WaRecycleView<WaSortableUserInfoModel> {

        public MemberTitleListView(@NonNull Context context) {
            super(context);
            setLayoutManager(new GridLayoutManager(context, 5));
            // The grid has five columns with 4dp spacing, and the true flag adds that spacing at
            // the outer edges too.
            this.addItemDecoration(new GridSpacingItemDecoration(5, LayoutUtil.dpToPx(4), true));

        }

        @Override
        protected WaBaseRecycleItem<WaSortableUserInfoModel> getItemView(ViewGroup parent, int viewType) {

            return new MemberTitleItemView(getContext());
        }
    }

    class MemberTitleItemView extends WaBaseRecycleItem<WaSortableUserInfoModel> {

        private ImageView mAvatar;
        private TextView mUserTitleView;
        private TextView mNameView;

        private int mAvatarSize = LayoutUtil.dpToPx(44);
        private int mPadding = LayoutUtil.dpToPx(4);
        private int mSuperFlagWidth = LayoutUtil.dpToPx(44);
        private int mSuperFlagHeight = LayoutUtil.dpToPx(14);

        public MemberTitleItemView(@NonNull Context context) {
            super(context);


            mAvatar = new ImageView(context);
            this.addView(mAvatar);


            mNameView = new TextView(context);
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(12.0f);
            mNameView.setGravity(Gravity.CENTER);
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            mNameView.setSingleLine();
            this.addView(mNameView);


            this.setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // mModel is read at tap time, so the cell opens the profile of whoever it
                    // currently shows.
                    FriendApi.showProfileCard(getContext(), mModel.getUserId());

                }
            });

            mUserTitleView = new TextView(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xffb395ef);
            shape.setCornerRadius(LayoutUtil.dipToPx(2));
            mUserTitleView.setBackground(shape);
            mUserTitleView.setTextSize(10.0f);
            mUserTitleView.setTextColor(0xffffffff);
            mUserTitleView.setGravity(Gravity.CENTER);
            mUserTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mUserTitleView.setSingleLine();
            mUserTitleView.setPadding(LayoutUtil.dipToPx(3), 0, LayoutUtil.dipToPx(3), 0);
            this.addView(mUserTitleView);
        }

        @Override
        protected void onModelChanged(WaSortableUserInfoModel data) {

            mNameView.setText(data.getNickName());
            mNameView.requestLayout();

            // No placeholder is set, so the avatar stays blank until the image loads.
            ImageLoader.from(getContext())
                    .load(data.getAvatar())
                    .apply(new LoadOptions()
                            .strategy(ImageOptions.STANDARD)
                            .transform(new CircleTransform(getContext().getApplicationContext(), mAvatarSize, mAvatarSize / 2)))
                    .into(mAvatar);

            // Every model bound here must have a non-null title, since its text is read without a
            // check.
            mUserTitleView.setText(data.getTitle().mTitle);
            mUserTitleView.requestLayout();

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);

            LayoutUtil.measureExactly(mAvatar, mAvatarSize, mAvatarSize);

            mNameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);

            // The badge is exactly 14dp tall and no wider than the cell, and longer titles end in
            // an ellipsis.
            mUserTitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mSuperFlagHeight, MeasureSpec.EXACTLY));

            // Cell height is avatar + name + 4dp + 6dp, and the badge adds nothing because it
            // overlaps the avatar. The name's top is 44 + 10 = 54dp, so the badge spans 54 - 4 -
            // 14 = 36dp down to 50dp.
            setMeasuredDimension(width, mAvatarSize + mNameView.getMeasuredHeight() + mPadding + LayoutUtil.dipToPx(6));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // Avatar, name and badge are each centred horizontally in the cell by halving the
            // leftover width.
            int offSetX = (getMeasuredWidth() - mAvatarSize) / 2;


            LayoutUtil.layoutView(mAvatar, offSetX, 0);

            int paddingLR = (getMeasuredWidth() - mNameView.getMeasuredWidth()) / 2;
            LayoutUtil.layoutView(mNameView, paddingLR, mAvatar.getBottom() + mPadding + LayoutUtil.dipToPx(6));
            // 专属头衔
            int userTitleLeft = (getMeasuredWidth() - mUserTitleView.getMeasuredWidth()) / 2;
            // The badge is placed from the name's top, so the name must be laid out first.
            LayoutUtil.layoutView(mUserTitleView, userTitleLeft, mNameView.getTop() - mUserTitleView.getMeasuredHeight() - mPadding);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = itemHeight;
        int paddingLR = LayoutUtil.getDefaultPadding();

        // A 0 spec lets the heading take its own size.
        titleView.measure(0,0);

        LayoutUtil.measureExactly(countView, LayoutUtil.dpToPx(60), LayoutUtil.dpToPx(20));
        LayoutUtil.measureSquare(moreButton, LayoutUtil.dpToPx(18));


        // The grid gets exactly the 138dp card height minus the heading's height and the default
        // padding.
        LayoutUtil.measureExactly(memberList, width, itemHeight - titleView.getMeasuredHeight()-paddingLR);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingTop = LayoutUtil.getDefaultPadding();

        LayoutUtil.layoutView(titleView, 0, paddingTop);

        // The more button sits at the right edge minus the default padding, and the 60dp count
        // sits directly to its left. Both tops centre the button's height on the heading line.
        int countRight = getMeasuredWidth() - moreButton.getMeasuredWidth() - LayoutUtil.getDefaultPadding();
        int countTop = paddingTop + (titleView.getMeasuredHeight() - moreButton.getMeasuredHeight()) / 2;
        LayoutUtil.layoutView(moreButton, countRight, countTop);

        countRight -= countView.getMeasuredWidth();
        countTop = paddingTop + (titleView.getMeasuredHeight() - moreButton.getMeasuredHeight()) / 2;
        LayoutUtil.layoutView(countView, countRight, countTop);

        // The grid is bottom-aligned, filling the space below the heading.
        int listTop = getMeasuredHeight() - memberList.getMeasuredHeight();
        LayoutUtil.layoutView(memberList, 0, listTop);
    }

    @Override
    public void release() {
        // Release goes only to the grid, and the heading, count and button are left as they are.
        memberList.release();
    }

}
