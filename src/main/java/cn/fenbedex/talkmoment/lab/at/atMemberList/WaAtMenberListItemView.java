/*
 * Draws one row for an AtMember: a round avatar on the left and the member's name beside it, both
 * centred vertically in a row 60dp high. The owning list passes models in through onModelChanged,
 * which sets the name and starts an avatar load into the image view. release clears that pending
 * load on the same view, so the two calls bracket each bind.
 */
package cn.fenbedex.talkmoment.lab.at.atMemberList;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.JsonUtil;
import unnamed.RequestOptions;
import unnamed.ViewUtils;

public class WaAtMenberListItemView extends WaBaseRecycleItem<AtMember> {

    private ImageView mAvatar;
    private TextView mName;

    private int mPadding = ViewUtils.dipToPx(16);
    /**
     * Avatar side length; the same value goes to the circle transform, so the bitmap is shaped at
     * the size the avatar is measured at.
     */
    private int mBtnSize = ViewUtils.dipToPx(36);

    public WaAtMenberListItemView(@NonNull Context context) {
        super(context);

        mAvatar = new ImageView(context);
        mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Shown until a loaded avatar replaces it.
        mAvatar.setImageResource(R.drawable.default_avatar);
        addView(mAvatar);

        mName = new TextView(context);
        mName.setTextSize(15);
        mName.setTextColor(0xFF424242);
        addView(mName);

    }

    @Override
    protected void onModelChanged(AtMember model) {
        mName.setText(model.name);

        // The name is set before this check, so a row whose context is invalid still shows the new
        // name but keeps whatever avatar image it already had.
        if (JsonUtil.isContextInvalid(getContext())) return;

        ImageLoader.with(getContext())
                .load(model.avatarUrl)
                .apply(
                        new RequestOptions()
                                .cacheStrategy(ImageOptions.DEFAULT)
                                .transform(new CircleTransform(WaApplication.appContext, mBtnSize))
                )
                .into(mAvatar);
    }

    @Override
    public void release() {
        ImageRequestManager.clear(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = ViewUtils.dipToPx(60);
        int allWidth = MeasureSpec.getSize(widthMeasureSpec);
        ViewUtils.measureExactly(mAvatar, mBtnSize, mBtnSize);
        // Measured with no constraints, so the name takes its natural text size; that size does
        // not depend on the row width.
        mName.measure(0,0);
        // Row height is fixed at 60dp whatever the parent's height spec says, while the width
        // takes all the width offered.
        setMeasuredDimension(allWidth, width);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        {
            int x = mPadding;
            int y = (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2;
            ViewUtils.layoutView(mAvatar, x, y);
        }
        {
            // The name starts one padding to the right of the avatar: with 16dp padding and a 36dp
            // avatar, it starts at 68dp.
            int x = mPadding + mAvatar.getMeasuredWidth() + mPadding;
            int y = (getMeasuredHeight() - mName.getMeasuredHeight()) / 2;
            ViewUtils.layoutView(mName, x, y);
        }
    }
}
