/*
 * Draws one badge cell in a recycler list: an icon chosen by the badge title, with the title
 * centered under it. The cell is always 152dp tall and takes whatever width it is given.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;

public class WaBadgeItemView extends WaBaseRecycleItem<BadgeModel> {

    private int mHeight = LayoutUtil.dp(152);
    private int mIconSize = LayoutUtil.dp(80);
    private int mTitleHeight = LayoutUtil.dp(20);
    private int mTimeHeight = LayoutUtil.dp(18);

    /**
     * The icon starts 28dp from the top and the title 7dp below it, at 28 + 80 + 7 = 115dp. The
     * title ends at 135dp, inside the 152dp cell.
     */
    private int mOffSetY = LayoutUtil.dp(28);
    private int mTitleToIconDistance = LayoutUtil.dp(7);

    private TextView mTitle;
    private ImageView mImageView;

    public WaBadgeItemView(@NonNull Context context) {
        super(context);
        mImageView = new ImageView(context);
        addView(mImageView);

        mTitle = new TextView(context);
        mTitle.setTextColor(0xff424242);
        mTitle.setTextSize(13);
        mTitle.setGravity(Gravity.CENTER);
        addView(mTitle);

    }

    /**
     * Only the four known titles set an icon. Any other title clears the image.
     */
    @Override
    protected void onModelChanged(BadgeModel model) {
        String title = model.getTitle();

        if (title.equals("内测老鸟")){
            mImageView.setImageResource(R.drawable.badge_inside_icon);
        } else if (title.equals("种子用户")){
            mImageView.setImageResource(R.drawable.badge_seed_user_icon);
        } else if (title.equals("成为KOL")){
            mImageView.setImageResource(R.drawable.badge_kol_icon);
        } else if (title.equals("内容官")){
            mImageView.setImageResource(R.drawable.badge_content_creator_icon);
        } else {
            mImageView.setImageDrawable(null);
        }
        mTitle.setText(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = mHeight;

        LayoutUtil.setSize(mImageView,mIconSize,mIconSize);
        // The title box is exactly as wide as the icon, so with centered gravity the text sits
        // centered under it. Longer text has only 80dp to fit in.
        LayoutUtil.setSize(mTitle,mIconSize,mTitleHeight);

        setMeasuredDimension(w,h);

    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        // Both children share this left edge, which centers the icon horizontally; a 180dp cell
        // gives 50dp.
        int left = (getMeasuredWidth() - mIconSize)/2;
        int top = mOffSetY;

        LayoutUtil.setPosition(mImageView,left,top);

        top += mImageView.getMeasuredHeight() + mTitleToIconDistance;
        LayoutUtil.setPosition(mTitle,left,top);
    }
}
