/*
 * Recycler row for one fan group: a round avatar on the left, the group name, and the member count
 * below it. Binding a model sets the texts and starts an avatar load. Tapping the row opens that
 * group through FansGroupManager, and release clears any pending avatar request.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.fansgrouplist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.JsonUtil;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;
import unnamed.ViewUtils;

public class WaFansGroupItemView extends WaBaseRecycleItem<FansGroupModel> {
    private int mItemHeight = ViewUtils.dp2px(76);
    private int mAvatarSize = ViewUtils.dp2px(44);
    private int mOffSetX = ViewUtils.dp2px(12);
    private int mOffSetY = ViewUtils.dp2px(16);
    private int mIconDistance = ViewUtils.dp2px(8);
    /**
     * Cap on the group name's width; longer names are cut off with an ellipsis.
     */
    private int mNickNameMaxWidth = ViewUtils.dp2px(180);
    private int mAISize = ViewUtils.dp2px(16);

    private ImageView mAvatarView;
    private TextView mGroupNameView;
    private TextView mFansCountView;

    public WaFansGroupItemView(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        mAvatarView = new BorderImageView(context);
        addView(mAvatarView);

        mGroupNameView = new TextView(context);
        mGroupNameView.setTextSize(16);
        mGroupNameView.setTextColor(0xff424242);
        mGroupNameView.setSingleLine();
        mGroupNameView.setEllipsize(TextUtils.TruncateAt.END);

        addView(mGroupNameView);

        mFansCountView = new TextView(context);
        mFansCountView.setTextSize(12);
        mFansCountView.setSingleLine();
        mFansCountView.setTextColor(0xffa6a6a6);
        addView(mFansCountView);

        setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (JsonUtil.isFastClick()) {
                    return;
                }
                // Opens the group held by the model last bound in onModelChanged.
                FansGroupManager.getInstance().enterGroupById(context, mModel.groupId);

            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The row height is always 76dp, whatever the parent allows.
        int parentHeight = mItemHeight;

        ViewUtils.measureView(mAvatarView, mAvatarSize, mAvatarSize);

        mGroupNameView.measure(MeasureSpec.makeMeasureSpec(mNickNameMaxWidth, MeasureSpec.AT_MOST), 0);

        // A 0 spec is unspecified, so the count text takes its natural size.
        mFansCountView.measure(0, 0);

        this.setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int lX = mOffSetX;
        int tY = mOffSetY;
        // With a 16dp top offset, a 44dp avatar and a 76dp row, 16 + 44 + 16 = 76, so the avatar
        // sits vertically centred.
        ViewUtils.layoutView(mAvatarView, lX, tY);

        // The name starts 12 + 44 + 16 = 72dp from the left, using the 16dp vertical offset as the
        // gap after the avatar.
        lX += mAvatarSize + mOffSetY;
        ViewUtils.layoutView(mGroupNameView, lX, tY);

        lX = mGroupNameView.getLeft();
        // The member count shares the name's left edge and sits 16dp above the row's bottom.
        tY = getMeasuredHeight() - mOffSetY - mFansCountView.getMeasuredHeight();
        ViewUtils.layoutView(mFansCountView, lX, tY);

    }

    @Override
    public void release() {
        super.release();

        // Stops any avatar load still running for a row that is being released.
        ImageRequestManager.clear(mAvatarView);
    }

    @Override
    protected void onModelChanged(FansGroupModel model) {
        // Stores the model here so the click listener opens the group this row now shows.
        mModel = model;
        mGroupNameView.setText(model.name);
        mGroupNameView.requestLayout();
        mFansCountView.setText("成员 " + model.memberCount);

        this.updateAvatar(model.avatarUrl);

    }

    private void updateAvatar(String url) {
        // An empty URL starts no load, and a destroyed activity is skipped so no load is started
        // for it.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (JsonUtil.isActivityDestroyed(getContext())) {
            return;
        }

        // Crops the image to a circle at the 44dp avatar size, and falls back to the corner
        // background drawable on error.
        RequestOptions options = new RequestOptions().setError(R.drawable.corner_background).diskCacheStrategy(ImageOptions.DEFAULT).transform(new CircleTransform(WaApplication.appContext, mAvatarSize));

        ImageLoader.with(getContext()).load(url).apply(options).into(mAvatarView);
    }
}
