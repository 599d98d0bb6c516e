/*
 * Shows a full page of members who hold a custom title, with a title bar on top and a scrolling
 * list filling the rest of the height. The member list passed to the constructor goes into the
 * list's adapter once. Each row is a FansGroupMemberTitleItemView that shows a round avatar, an
 * optional purple title badge and the nickname, and tapping a row opens that user's profile card.
 * Rows measure to a fixed height and place the name after the badge when a title is present,
 * otherwise after the avatar.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.TextMeasureUtils;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.talk.TalkItemDecoration;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.List;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.CircleTransform;
import unnamed.LayoutUtil;
import unnamed.LoadOptions;

public class WaAwardMemberTitleDisplayView extends FrameLayout{


    private TitleBar2 titleBar;
    private WaRecycleView<WaSortableUserInfoModel> listView;
    private WaRecycleAdapter adapter;

    public WaAwardMemberTitleDisplayView(@NonNull Context context, List<WaSortableUserInfoModel> models) {
        super(context);
        this.setBackgroundColor(0xffeff1f4);
        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("专属头衔");
        this.addView(titleBar);

        // Every view type gets the same row class, so viewType is ignored.
        listView = new WaRecycleView<WaSortableUserInfoModel>(this.getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new FansGroupMemberTitleItemView(getContext());
            }
        };

        this.addView(listView);

        listView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object itemData, View itemView) {
                // Items that are not WaSortableUserInfoModel are ignored, so only member rows open
                // a profile.
                if (itemData instanceof WaSortableUserInfoModel) {
                    FriendApi.showProfileCard(getContext(), ((WaSortableUserInfoModel) itemData).getUserId());
                }
            }
        });

        listView.addItemDecoration(new TalkItemDecoration(context));

        adapter = listView.getAdapter();
        // The adapter is filled only here, and this view has no method to change the list
        // afterwards.
        adapter.addAll(models);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the title bar takes its own height and the list
        // gets exactly what remains. With a 1920px page and a 144px title bar, the list is 1776px
        // tall.
        titleBar.measure(widthMeasureSpec, 0);
        listView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The list's top reads titleBar.getBottom(), so the title bar must be laid out first.
        LayoutUtil.layoutView(titleBar, 0,0);
        LayoutUtil.layoutView(listView, 0, titleBar.getBottom());

    }

    /**
     * radius is in dp and is converted to pixels. The eight values are the x and y radii of the
     * four corners, and the null inset gives a solid shape. A new drawable is built on every call.
     */
    private Drawable createRoundRectDrawable(int radius, int color) {
        int roundRadius = LayoutUtil.dpToPx(radius);
        int fillColor = color;//内部填充颜色
        float[] outerRadii = {roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius};
        //创建一个 RoundRectShape 对象
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        //创建一个 ShapeDrawable 对象并设置其形状与颜色
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(fillColor);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    class FansGroupMemberTitleItemView extends WaBaseRecycleItem<WaSortableUserInfoModel> {

        /**
         * Row height is fixed at 61dp whatever the parent offers, the name is capped at 180dp and
         * the badge at 85dp.
         */
        private int mItemHeight = LayoutUtil.dpToPx(61);
        private int mAvatarSize = LayoutUtil.dpToPx(40);
        private int mNickNameMaxWidth = LayoutUtil.dpToPx(180);
        private int mTitleMaxWidth = LayoutUtil.dpToPx(85);

        private ImageView mAvatarView;
        private TextView mTitleView;
        private TextView mNameView;
        public FansGroupMemberTitleItemView(@NonNull Context context) {
            super(context);
            this.setBackgroundColor(0xffffffff);

            mAvatarView = new ImageView(context);
            this.addView(mAvatarView);
            mNameView = new TextView(context);
            mNameView.setTextSize(16.0f);
            mNameView.setTextColor(0xff424242);
            mNameView.setSingleLine();
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            mNameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.addView(mNameView);

            mTitleView = new TextView(context);
            mTitleView.setTextSize(13.0f);
            mTitleView.setTextColor(0XFFFFFFFF);
            mTitleView.setSingleLine();
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            // The badge starts hidden, so a row never shows it before a model with a title is
            // bound.
            mTitleView.setVisibility(View.GONE);
            mTitleView.setPadding(LayoutUtil.dpToPx(4), 0, LayoutUtil.dpToPx(4), 0);
            this.addView(mTitleView);

        }

        @Override
        protected void onModelChanged(WaSortableUserInfoModel data) {
            mNameView.setText(data.getNickName());
            mNameView.requestLayout();

            ImageLoader.from(getContext())
                    .load(data.getAvatar())
                    .apply(new LoadOptions()
                            .placeholder(R.drawable.wt_avatar_default)
                            .strategy(ImageOptions.STANDARD)
                            .transform(new CircleTransform(getContext().getApplicationContext(), mAvatarSize, mAvatarSize / 2)))
                    .into(mAvatarView);


            // A missing title object or empty title text hides the badge. onMeasure then skips it,
            // and onLayout puts the name right after the avatar.
            if (data.getTitle() == null || TextUtils.isEmpty(data.getTitle().mTitle)) {
                mTitleView.setVisibility(GONE);
            } else {
                mTitleView.setVisibility(VISIBLE);
                mTitleView.setText(data.getTitle().mTitle);
                mTitleView.setBackground(createRoundRectDrawable(4, 0xffb395ef));
                mTitleView.requestLayout();
            }
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mItemHeight;
            LayoutUtil.measureExactly(mAvatarView, mAvatarSize, mAvatarSize);
            // The name may be narrower than 180dp but never wider, and longer names end in an
            // ellipsis.
            mNameView.measure(MeasureSpec.makeMeasureSpec(mNickNameMaxWidth, MeasureSpec.AT_MOST), 0);
            if (mTitleView.getVisibility() == VISIBLE) {
                // The width is the text width at 13dp plus 8dp, capped at mTitleMaxWidth. For
                // example, at density 2 a 100px text gives 116px, well under the 170px cap.
                int titleWdith = TextMeasureUtils.getTextWidth(LayoutUtil.dpToPx(13), mModel.getTitle().mTitle) + LayoutUtil.dpToPx(8);
                mTitleView.measure(MeasureSpec.makeMeasureSpec(titleWdith > mTitleMaxWidth ? mTitleMaxWidth : titleWdith, MeasureSpec.AT_MOST), 0);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int paddingLeft = LayoutUtil.getDefaultPadding();
            // The avatar is centred vertically, so at density 2 its top is (122 - 80) / 2 = 21px.
            LayoutUtil.layoutView(mAvatarView, paddingLeft, (mItemHeight - mAvatarSize) / 2);
            // The badge is laid out before the name because the name's left edge follows the
            // badge's right edge when the badge is shown.
            LayoutUtil.layoutView(mTitleView, mAvatarView.getRight() + LayoutUtil.dipToPx(8), (mItemHeight - mTitleView.getMeasuredHeight()) / 2);
            LayoutUtil.layoutView(mNameView, (mTitleView.getVisibility() == VISIBLE ? mTitleView.getRight() : mAvatarView.getRight()) + LayoutUtil.dipToPx(8), (mItemHeight - mNameView.getMeasuredHeight()) / 2);
        }

        @Override
        public void release() {
            super.release();
            // After the base class's own release, any avatar load tied to mAvatarView is cleared.
            ImageRequestManager.clear(mAvatarView);
        }
    }


}
