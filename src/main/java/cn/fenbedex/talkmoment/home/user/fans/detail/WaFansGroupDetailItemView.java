/*
 * Draws one member row of a fan group: a round avatar on the left, then the nickname, a gender
 * icon and a level icon on the top line, and a grey description on the bottom line. onModelChanged
 * fills the views and picks the icons, and onMeasure sizes them against fixed dp values. onLayout
 * then places them left to right, each after the one before. A tap opens the bound user's profile
 * card unless StringUtils.isFastClick() reports a rapid repeat.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.LoadOptions;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

public class WaFansGroupDetailItemView extends WaBaseRecycleItem<WaUserInfoModel> {

    private int mItemHeight = LayoutUtil.dpToPx(76);
    private int mAvatarSize = LayoutUtil.dpToPx(44);
    private int mOffSetX = LayoutUtil.dpToPx(12);
    /**
     * 16dp serves both as the top and bottom inset and as the gap between the avatar and the text
     * column.
     */
    private int mOffSetY = LayoutUtil.dpToPx(16);
    private int mIconDistance = LayoutUtil.dpToPx(8);
    private int mNickNameMaxWidth = LayoutUtil.dpToPx(180);
    private int mAISize = LayoutUtil.dpToPx(16);


    private ImageView mAvatarView;
    private ImageView mGenderView;
    private ImageView mLevelView;
    private TextView mNickNameView;
    private TextView mDescView;


    public WaFansGroupDetailItemView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(0xffffffff);

        mAvatarView = new ImageView(context);
        this.addView(mAvatarView);

        mNickNameView = new TextView(context);
        mNickNameView.setTextSize(16.0f);
        mNickNameView.setTextColor(0xff424242);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(mNickNameView);

        mGenderView = new ImageView(context);
        this.addView(mGenderView);

        mLevelView = new ImageView(context);
        this.addView(mLevelView);

        mDescView = new TextView(context);
        mDescView.setTextSize(12.0f);
        mDescView.setSingleLine();
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setTextColor(0xffa6a6a6);
        this.addView(mDescView);

        this.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (StringUtils.isFastClick()) {
                    return;
                }
                // mModel is read at tap time, so the row opens the profile of whichever member it
                // currently shows.
                FriendApi.showProfileCard(context, mModel.getUserId());
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = mItemHeight;

        LayoutUtil.measureExactly(mAvatarView, mAvatarSize, mAvatarSize);

        mNickNameView.measure(MeasureSpec.makeMeasureSpec(mNickNameMaxWidth, MeasureSpec.AT_MOST), 0);

        // Measuring with 0 specs leaves both icons at their image's own size.
        mGenderView.measure(0, 0);
        mLevelView.measure(0, 0);

        // The description may use the row width minus three 16dp gaps and the avatar, so at
        // density 2 in a 720px row that is 720 - 96 - 88 = 536px.
        int descMaxWidth = width  - mOffSetY * 3 - mAvatarSize;
        mDescView.measure(MeasureSpec.makeMeasureSpec(descMaxWidth, MeasureSpec.AT_MOST), 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int left1 = mOffSetX;
        int top1 = mOffSetY;

        LayoutUtil.layoutView(mAvatarView, left1, top1);

        // The text column starts 12dp + 44dp + 16dp = 72dp from the left.
        left1 += mAvatarSize + mOffSetY;
        // 计算昵称位置
        LayoutUtil.layoutView(mNickNameView, left1, top1);
        left1 += mNickNameView.getMeasuredWidth() + mIconDistance;
        // 计算性别位置
        if (mGenderView.getVisibility() == View.VISIBLE) {
            // The icon is centred on the nickname line, and the level icon that follows shifts
            // right only when the gender icon is visible.
            int genderTop =  mOffSetY + (mNickNameView.getMeasuredHeight() - mGenderView.getMeasuredHeight()) / 2;
            LayoutUtil.layoutView(mGenderView, left1, genderTop);
            left1 += mGenderView.getMeasuredWidth() +  mIconDistance;
        }

        //计算等级位置
        int levelTop = mOffSetY + (mNickNameView.getMeasuredHeight() - mLevelView.getMeasuredHeight()) / 2;
        LayoutUtil.layoutView(mLevelView, left1, levelTop);

        //计算内容位置。
        int descTop = getMeasuredHeight() - mOffSetY - mDescView.getMeasuredHeight();
        LayoutUtil.layoutView(mDescView, mNickNameView.getLeft(), descTop);

    }

    @Override
    protected void onModelChanged(WaUserInfoModel data) {
        mModel = data;
        mNickNameView.setText(data.getNickName());

        mNickNameView.requestLayout();

        mDescView.setText(data.getDesc());

        // Visibility is reset on every bind, so a row hidden for gender 0 shows the icon again for
        // the next member. Gender 1 and 2 pick an image, and any other value keeps the icon
        // visible with whatever image it already had.
        mGenderView.setVisibility(View.VISIBLE);
        switch (data.getGender()) {
            case 0:
                mGenderView.setVisibility(View.GONE);
                break;
            case 1:
                mGenderView.setImageResource(R.drawable.wt_gender_boy);
                break;
            case 2:
                mGenderView.setImageResource(R.drawable.wt_gender_girl);
                break;
            default:
                break;
        }

        ApplicationInfo infos = getContext().getApplicationInfo();

        // The level picks a drawable by name: level 3 looks up "level3" in the app package.
        // getIdentifier returns 0 when no drawable has that name.
        int res = getResources().getIdentifier("level" + data.getLevel(), "drawable", infos.packageName);

        Bitmap res_level = BitmapFactory.decodeResource(getResources(), res);


        mLevelView.setImageBitmap(res_level);

        updateAvatar(data.getAvatar());

    }

    @Override
    public void release() {
        super.release();
        ImageRequestManager.clear(mAvatarView);
    }

    private void updateAvatar(String avatarUrl) {

        // An empty URL returns without loading, after showing the default avatar.
        if (TextUtils.isEmpty(avatarUrl)) {
            ImageRequestManager.clear(mAvatarView);
            mAvatarView.setImageResource(R.drawable.wt_avatar_default);
            return;
        }

        // When StringUtils.isContextInvalid rejects the context, nothing is loaded and the
        // previous image stays.
        if (StringUtils.isContextInvalid(getContext())) {
            return;
        }

        ImageLoader.from(getContext())
                .load(avatarUrl)
                .apply(new LoadOptions()
                        .placeholder(R.drawable.wt_avatar_default)
                        .strategy(ImageOptions.STANDARD)
                        .transform(new CircleTransform(WaApplication.appContext, mAvatarSize)))
                .into(mAvatarView);
    }
}
