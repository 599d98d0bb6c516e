/*
 * Draws one friend row: a 40 dp avatar, the nickname and a GenderLevelView, laid out left to right
 * and centred on the avatar. onModelChanged loads the avatar and fills the text from the bound
 * WaUserInfoModel, and a click opens that user's profile card. onMeasure gives the name whatever
 * width is left after the fixed paddings, the avatar and the info view.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.home.user.GenderLevelView;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;

public class WaFriendItem extends WaBaseRecycleItem<WaUserInfoModel> {
    private ImageView mAvatarView;
    private GenderLevelView mUserInfoView;
    private TextView mNameView;

    private int mAvatarSize;
    private int mPadding;

    private int mPaddingX;
    private int mPaddingY;

    private int mInfoPaddingLeft;

    public WaFriendItem(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mAvatarSize = LayoutUtil.dipToPx(40);

        mPadding = LayoutUtil.dipToPx(16);

        mPaddingY = LayoutUtil.dipToPx(12);
        mPaddingX = LayoutUtil.dipToPx(10);

        mInfoPaddingLeft = LayoutUtil.dipToPx(4);

        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mNameView = new TextView(context);
        mNameView.setTextSize(16);
        mNameView.setTextColor(0xff424242);
        addView(mNameView);

        mUserInfoView = new GenderLevelView(context);
        addView(mUserInfoView);

        setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                FriendApi.showProfileCard(getContext(), mModel.getUserId());
            }
        });
    }

    @Override
    protected void onModelChanged(WaUserInfoModel model) {
        // A CircleTransform built for the avatar size is applied on top of the default image
        // options.
        CircleTransform trans = new CircleTransform(WaApplication.appContext, mAvatarSize);

        ImageLoader.with(getContext())
                .load(model.getAvatar())
                .apply(new RequestOptions().setOptions(ImageOptions.DEFAULT).setTransform(trans))
                .into(mAvatarView);

        mNameView.setText(model.getNickName());
        // requestLayout is needed because the name's width decides where the info view is placed
        // in onLayout.
        mNameView.requestLayout();

        mUserInfoView.setData(model);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);


        LayoutUtil.measureExactly(mAvatarView, mAvatarSize, mAvatarSize);
        // The info view is measured unconstrained first, since its width is subtracted from the
        // name's budget.
        mUserInfoView.measure(0, 0);

        // Example: on a 360 dp row with a 30 dp info view, 360 - 16 - 40 - 10 - 30 - 4 - 16 = 244
        // dp is the most the name may take.
        int usableWidth = w - mPadding - mAvatarSize - mPaddingX - mUserInfoView.getMeasuredWidth() - mInfoPaddingLeft - mPadding;
        mNameView.measure(MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.AT_MOST), 0);

        // Row height is the avatar's measured height plus 12 dp above and below, e.g. 40 + 24 = 64
        // dp.
        setMeasuredDimension(w, mAvatarView.getMeasuredHeight() + mPaddingY * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layoutAt(mAvatarView, mPadding, mPaddingY);
        LayoutUtil.layoutAlignCenter(mNameView, mAvatarView, mAvatarView.getRight() + mPaddingX);
        // The info view follows the name's right edge, so it shifts with the name's measured
        // width.
        LayoutUtil.layoutAlignCenter(mUserInfoView, mAvatarView, mNameView.getRight() + mInfoPaddingLeft);
    }
}
