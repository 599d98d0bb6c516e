/*
 * Lays out a search panel: a strip as tall as the status bar at the top, a search bar under it,
 * and a list of found users below that. The search bar holds an avatar, a text input and an action
 * label. Each list row shows an avatar, a nickname and an invite button. The inner classes size
 * and place their children from the outer view's padding and avatarSize fields. List rows load a
 * circular avatar when a model is bound and clear that request on release.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import unnamed.CircleTransform;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.RequestOptions;
import unnamed.ViewUtils;

public class WaAddReSearcherListView extends ViewGroup {

    /**
     * Search bar row; every gap and the avatar size come from the owner's padding and avatarSize.
     */
    class SearchBarView extends ViewGroup{
         ImageView avatar;
         EditText input;
         TextView action;
        WaAddReSearcherListView owner;
        protected SearchBarView(){
             super(null);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int allH = MeasureSpec.getSize(heightMeasureSpec);
            int allW = MeasureSpec.getSize(widthMeasureSpec);
            ViewUtils.measureExactly(avatar, owner.avatarSize, owner.avatarSize);

            action.measure(0, 0);
            // The input gets the width left after three paddings, the avatar and the action label:
            // at 360px wide, with 16px padding, a 40px avatar and a 60px label, it gets 360 - 48 -
            // 40 - 60 = 212px. A height spec of 0 means UNSPECIFIED, so the input takes its
            // natural height.
            input.measure(MeasureSpec.makeMeasureSpec(allW - owner.padding * 3 - avatar.getMeasuredWidth() - action.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);

            // The bar is exactly as tall as the input, whatever height the parent offered.
            setMeasuredDimension(allW, input.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = owner.padding;
            // The action label is right-aligned one padding from the edge; all three children are
            // centred vertically in the bar.
            ViewUtils.layoutView(action, getMeasuredWidth() - owner.padding - action.getMeasuredWidth(), (getMeasuredHeight() - action.getMeasuredHeight()) / 2);

            ViewUtils.layoutView(avatar, owner.padding, (getMeasuredHeight() - avatar.getMeasuredHeight()) / 2);

            // The input starts directly after the avatar.
            ViewUtils.layoutView(input, owner.padding + avatar.getMeasuredWidth(), (getMeasuredHeight() - input.getMeasuredHeight()) / 2);


        }
    }

    private View divider;
    private WaRecycleView<SearchUser> memberList;
    private SearchBarView searchBar;

    private int padding;
    private int avatarSize;

    protected WaAddReSearcherListView() {
        super(null);

    }

    /**
     * Replaces the text in the search bar's input.
     */
    public void setSearchContent(String stirng) {
        searchBar.input.setText(stirng);
    }

    private List<SearchUser> getData() {
        List<SearchUser> data = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SearchUser user = new SearchUser();
            user.invited = true;
            user.avatarUrl = "";
            user.nickName = "昵称";
            data.add(user);
        }
        return data;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int allH = MeasureSpec.getSize(heightMeasureSpec);
        int allW = MeasureSpec.getSize(widthMeasureSpec);

        // The search bar is offered the full height, but its own onMeasure sets its height from
        // the input, and that height is what the list calculation below subtracts.
        ViewUtils.measureExactly(searchBar, allW, allH);
        // The list fills the height left after the search bar and a strip as tall as the status
        // bar.
        ViewUtils.measureExactly(memberList, allW, allH - searchBar.getMeasuredHeight() - ViewUtils.getStatusBarHeight());
        // The divider is a full-width strip exactly as tall as the status bar and sits above the
        // search bar.
        ViewUtils.measureExactly(divider, allW, ViewUtils.getStatusBarHeight());

        setMeasuredDimension(allW,allH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The search bar is placed directly under the status-bar strip.
        ViewUtils.layoutView(searchBar, 0, divider.getMeasuredHeight());
        // The list starts below the strip and the search bar, plus one extra padding.
        ViewUtils.layoutView(memberList, 0,searchBar.getMeasuredHeight() + ViewUtils.getStatusBarHeight() + padding);

        ViewUtils.layoutView(divider, 0, 0);

    }


    /**
     * Row for one SearchUser, 69dp tall, on a half-black background; it reads the outer padding
     * field, so each row belongs to an outer instance.
     */
    class WaSearchItemView extends WaBaseRecycleItem<SearchUser> {

        private ImageView mAvatar;
        private TextView mNickName;
        private TextView mInvite;

        private int mAvatarSize = ViewUtils.dipToPx(46);




        public WaSearchItemView(Context context) {
            super(context);

            setBackgroundColor(ViewUtils.getColor(R.color.color_tm_half_black));

            mAvatar = new ImageView(context);
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            mNickName = new TextView(context);
            // padding is read when the row is built, so later changes to the outer field do not
            // reach rows that already exist.
            mNickName.setPadding(padding, padding, padding, padding);
            mNickName.setText("昵称");
            mNickName.setTextSize(15);
            mNickName.setTextColor(0xFF424242);
            addView(mNickName);

            mInvite = new TextView(context);
            mInvite.setPadding(padding, ViewUtils.dipToPx(5), padding, ViewUtils.dipToPx(5));
            mInvite.setText("邀请");
            mInvite.setTextSize(13);
            mInvite.setTextColor(0xFFffffff);
            addView(mInvite);



        }

        @Override
        protected void onModelChanged(SearchUser model) {
            // The invite state is applied first, so the button label and colour match the model
            // before the avatar arrives.
            setInvite(model.invited);
            mNickName.setText(model.nickName);
            // load image
            ImageLoader.with(getContext())
                    .load(model.avatarUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_avatar)
                            .cacheStrategy(ImageOptions.DEFAULT)
                            .transform(new CircleTransform(WaApplication.appContext,mAvatarSize))
                    )
                    .into(mAvatar);

        }

        @Override
        public void release() {
            ImageRequestManager.clear(mAvatar);
        }

        /**
         * true shows the grey label 已邀请 ("already invited") and false shows the green 邀请
         * ("invite"); each call builds a new background with 8dp rounded corners.
         */
        public void setInvite(boolean a) {

            if (a) {
                mInvite.setText("已邀请");

                GradientDrawable gradientDrawable11 = new GradientDrawable();
                gradientDrawable11.setColor(0xFFCBCBCB); // 设置背景色
                gradientDrawable11.setCornerRadius(ViewUtils.dipToPx(8));
                mInvite.setBackground(gradientDrawable11);
            } else {
                mInvite.setText("邀请");

                GradientDrawable gradientDrawable11 = new GradientDrawable();
                gradientDrawable11.setColor(0xFF2DDB83); // 设置背景色
                gradientDrawable11.setCornerRadius(ViewUtils.dipToPx(8));
                mInvite.setBackground(gradientDrawable11);

            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = ViewUtils.dipToPx(69);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The avatar is measured at mAvatarSize (46dp), the same size the circle transform uses.
            ViewUtils.measureExactly(mAvatar, mAvatarSize, mAvatarSize);

            // The invite button and the nickname are measured with no constraints, at their
            // natural sizes including their padding.
            mInvite.measure(0, 0);

            mNickName.measure(0,0);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            {
                int x = padding;
                int y = (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2;
                ViewUtils.layoutView(mAvatar, x, y);
            }
            {
                // The nickname starts 11dp to the right of the avatar.
                int x = padding + mAvatar.getMeasuredWidth() + ViewUtils.dipToPx(11);
                int y = (getMeasuredHeight() - mNickName.getMeasuredHeight()) / 2;
                ViewUtils.layoutView(mNickName, x, y);
            }
            {
                // The invite button is right-aligned one padding from the row's edge.
                int x = getMeasuredWidth() - padding - mInvite.getMeasuredWidth();
                int y = (getMeasuredHeight() - mInvite.getMeasuredHeight()) / 2;
                ViewUtils.layoutView(mInvite, x, y);
            }

        }



    }




}
