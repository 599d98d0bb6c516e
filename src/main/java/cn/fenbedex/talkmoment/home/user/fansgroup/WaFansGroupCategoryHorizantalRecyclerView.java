/*
 * Abstract horizontal strip for one group section: an optional title view above a horizontal list
 * fixed at 70 dp high. setModel takes a GroupSection, wraps each group in a MemberItem, replaces
 * the list contents and installs a newly built HeaderView as the title. The nested
 * WaFansGroupCategoryItem is a 120×70 dp tile with an image, a dark rounded mask and a white
 * label.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;

public abstract class WaFansGroupCategoryHorizantalRecyclerView<M, T> extends WaHorizonalRecycleView<M, T> {

    public WaFansGroupCategoryHorizantalRecyclerView(@NonNull Context context) {
        super(context);
        // A blank 12 dp header view at the start of the list serves as the leading inset before
        // the first item.
        int offset = LayoutUtil.dpScaled(12);
        View v = new View(getContext());
        v.setLayoutParams(new FrameLayout.LayoutParams(offset, offset));
        mRecycleView.setHeaderView(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mTitleView != null) {
            // The title is measured with height spec 0 (UNSPECIFIED) so it takes its natural
            // height.
            mTitleView.measure(widthMeasureSpec, 0);
        }
        LayoutUtil.setSize(mRecycleView, width, LayoutUtil.dpScaled(70));
        // The height is the title height plus the list's 70 dp: at density 3, a 60 px title gives
        // 60 + 210 = 270 px.
        final int mHeight = (mTitleView == null ? 0 : mTitleView.getMeasuredHeight()) + mRecycleView.getMeasuredHeight() + 0;
        setMeasuredDimension(width, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTitleView != null) {
            LayoutUtil.setPosition(mTitleView, 0, 0);
        }
        LayoutUtil.setPosition(mRecycleView, 0, mTitleView == null ? 0 : mTitleView.getBottom());
    }

    public void setModel(WaFansGroupPage.GroupSection model) {
        // The unchecked cast to T lets a GroupSection travel through onModelChanged, which casts
        // it back; any other model type reaching onModelChanged throws ClassCastException there.
        onModelChanged((T) model);
    }

    @Override
    protected void onModelChanged(T t) {
        WaFansGroupPage.GroupSection groupSection = (WaFansGroupPage.GroupSection) t;
        ArrayList<FansGroupModel> groups = groupSection.groups;
        // Each group is wrapped in a MemberItem, and the items take the place of the earlier ones.
        ArrayList memberItems = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            FansGroupModel postModel = groups.get(i);
            FansGroupMembersView.FansGroupAvatarItem.MemberItem item = new FansGroupMembersView.FansGroupAvatarItem.MemberItem();
            item.post = postModel;
            memberItems.add(item);
        }
        mRecycleView.getAdapter().replaceWith(memberItems);
        DebugLog.log("xyz:" + t);
        // A new HeaderView with the section title, the "查看更多" link text and bold text is built on
        // every model change.
        HeaderView headerView2 = new HeaderView(getContext());
        headerView2.setTitle(0xff424242, 14, groupSection.title);
        headerView2.setSeeMoreTxt("查看更多");
        headerView2.boldTitle();
        setTitleView(headerView2);
    }

    public static class WaFansGroupCategoryItem extends WaBaseRecycleItem {

        private View mask;
        private TextView mTextView;
        private ImageView imageView;

        public WaFansGroupCategoryItem(Context context) {
            super(context);
            mask = new View(getContext());
            imageView = new ImageView(getContext());
            addView(imageView);
            GradientDrawable drawable = new GradientDrawable();
            // The mask is black at alpha 0x59 (about 35%) with 6 dp rounded corners, and it
            // darkens the image under the white label.
            drawable.setColor(0x59000000);
            drawable.setCornerRadius(LayoutUtil.dpScaled(6));
            mask.setBackground(drawable);
            addView(mask);
            mTextView = new TextView(getContext());
            mTextView.setTextColor(Color.WHITE);
            mTextView.setTextSize(14);
            addView(mTextView);
        }

        @Override
        protected void onModelChanged(Object o) {
            WaFansGroupPage.GroupCategory category = (WaFansGroupPage.GroupCategory) o;
            // The label text comes from categoryId and the image source from categoryName, as the
            // code reads them; if the image fails to load, the square default avatar is shown.
            mTextView.setText(category.categoryId);
            ImageLoader.with(getContext())
                    .load(category.categoryName)
                    .apply(new RequestOptions().diskCacheStrategy(ImageOptions.DEFAULT).setError(R.drawable.default_avatar_square))
                    .into(imageView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = LayoutUtil.dpScaled(120);
            int height = LayoutUtil.dpScaled(70);
            LayoutUtil.setSize(imageView, width, height);
            LayoutUtil.setSize(mask, width, height);
            LayoutUtil.setSize(mTextView, width, LayoutUtil.dpScaled(20));
            // The tile ignores the parent specs; its width is 120 dp plus 8 dp, so neighbouring
            // tiles are 8 dp apart while image and mask stay 120 dp wide.
            setMeasuredDimension(width + LayoutUtil.dpScaled(8), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.setPosition(imageView, 0, 0);
            LayoutUtil.setPosition(mask, 0, 0);
            // The label sits 6 dp in from the tile's top-left corner, over the mask.
            LayoutUtil.setPosition(mTextView, LayoutUtil.dpScaled(6), LayoutUtil.dpScaled(6));
        }
    }
}
