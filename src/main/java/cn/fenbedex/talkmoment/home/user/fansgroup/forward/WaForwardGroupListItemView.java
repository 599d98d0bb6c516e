/*
 * Displays one row for a forward group: a circular avatar and the group name on the left, and "by"
 * plus the author name right-aligned. Tapping the avatar or the name opens the group by its id,
 * and tapping "by" or the author name opens the author's profile card. onModelChanged binds the
 * image and texts and asks for a new layout. onMeasure fixes the row height and shares the free
 * width between the two names. onLayout places the left views from the start and the right views
 * from the end.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.content.Context;
import android.graphics.Color;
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
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;
import unnamed.StringUtils;

public class WaForwardGroupListItemView extends WaBaseRecycleItem<WaForwardGroupModel> {

    //头像
    private ImageView mAvatarView;
    //人群
    private TextView mGroupName;
    //"by" 文字
    private TextView mByView;
    //说话的人的名字
    private TextView mAuthorName;

    //头像尺寸
    private final int mAvatarSize;
    //界面左右padding
    private final int mPadding;
    //"by" 与作者名之间的间距
    private final int mGap;
    //头像与群组名之间的间距
    private final int mPaddingX;
    /**
     * Only deducted from the text width in onMeasure; layout does not use it.
     */
    private final int mIconToTextPadding;

    public WaForwardGroupListItemView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        mAvatarSize = LayoutUtil.dp(56);
        mPadding = LayoutUtil.dp(16);
        mGap = LayoutUtil.dp(8);
        mPaddingX = LayoutUtil.dp(12);
        mIconToTextPadding = LayoutUtil.dp(2);
        //头像
        mAvatarView = new BorderImageView(context);
        mAvatarView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                enterGroup();
            }
        });
        addView(mAvatarView);
        //群组名
        mGroupName = new TextView(context);
        mGroupName.setTextSize(18.0f);
        mGroupName.setIncludeFontPadding(false);
        mGroupName.setSingleLine();
        mGroupName.setEllipsize(TextUtils.TruncateAt.END);
        mGroupName.setTextColor(LayoutUtil.getColor(R.color.charcoal_grey));
        mGroupName.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                enterGroup();
            }
        });
        addView(mGroupName);

        mByView = new TextView(context);
        mByView.setText("by");
        mByView.setTextColor(0xFF808080);
        mByView.setTextSize(14f);
        mByView.setIncludeFontPadding(false);
        mByView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                enterUserGroup();
            }
        });
        addView(mByView);

        mAuthorName = new TextView(context);
        mAuthorName.setIncludeFontPadding(false);
        mAuthorName.setSingleLine();
        mAuthorName.setEllipsize(TextUtils.TruncateAt.END);
        mAuthorName.setTextColor(0xFF6182AC);
        mAuthorName.setTextSize(15f);
        mAuthorName.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                enterUserGroup();
            }
        });
        addView(mAuthorName);
    }

    private void enterGroup() {
        // Reads the currently bound model; an empty group id means there is nothing to open.
        String gid = mModel.mForwardModel.mGroup;
        if (StringUtils.isEmpty(gid)) return;
        FansGroupManager.getInstance().enterGroupById(getContext(), gid);
    }

    private void enterUserGroup() {
        int uid = mModel.mAuthorModel.mUid;
        // A uid of 0 is treated as no author, so the tap does nothing.
        if (uid == 0) return;
        FriendApi.showProfileCard(getContext(), uid);
    }

    @Override
    protected void onModelChanged(WaForwardGroupModel model) {
        //加载群组头像
        CircleTransform circleTransform = new CircleTransform(WaApplication.appContext, mAvatarSize);
        ImageLoader.with(getContext())
                .load(model.mForwardModel.mAvatar)
                .apply(new RequestOptions()
                        .options(ImageOptions.DEFAULT)
                        .transform(circleTransform))
                .into(mAvatarView);
        //设置群组名字
        mGroupName.setText(model.mForwardModel.mName);
        //设置说话人名字
        mAuthorName.setText(model.mAuthorModel.mName);
        //重新布局
        mGroupName.requestLayout();
        mAuthorName.requestLayout();
    }

    @Override
    public void release() {
        super.release();
        ImageRequestManager.clear(mAvatarView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        LayoutUtil.measureExactly(mAvatarView, mAvatarSize, mAvatarSize);
        // A spec of 0 is UNSPECIFIED, so the view takes its natural text width.
        mByView.measure(0, 0);

        // The height ignores heightMeasureSpec: 56dp + 2 × 16dp = 88dp for every row.
        int height = mAvatarSize + 2 * mPadding;
        //先按内容测量两段文字
        mGroupName.measure(0, 0);
        mAuthorName.measure(0, 0);
        //计算两段文字可用的宽度
        int contentWidth = width - mAvatarSize - (2 * mPadding) - mPaddingX - mGap - mByView.getMeasuredWidth() - mIconToTextPadding;
        //放不下时两段文字平分可用宽度
        if ((mGroupName.getMeasuredWidth() + mAuthorName.getMeasuredWidth()) > contentWidth) {
            mGroupName.measure(MeasureSpec.makeMeasureSpec(contentWidth/2, MeasureSpec.EXACTLY), 0);
            mAuthorName.measure(MeasureSpec.makeMeasureSpec(contentWidth/2, MeasureSpec.EXACTLY), 0);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = mPadding;
        LayoutUtil.layoutCenterVertical(mAvatarView, this, paddingLeft);
        paddingLeft += (mAvatarSize + mPaddingX);
        LayoutUtil.layoutCenterVertical(mGroupName, this, paddingLeft);

        // Right-aligns the author name 16dp from the row's right edge.
        paddingLeft = getMeasuredWidth() - mPadding - mAuthorName.getMeasuredWidth();
        LayoutUtil.layoutCenterVertical(mAuthorName, this, paddingLeft);

        // Uses the author name's laid-out left edge, so this must run after the author name has
        // been placed.
        paddingLeft = mAuthorName.getLeft() - mGap - mByView.getMeasuredWidth();
        LayoutUtil.layoutCenterVertical(mByView, this, paddingLeft);

    }
}
