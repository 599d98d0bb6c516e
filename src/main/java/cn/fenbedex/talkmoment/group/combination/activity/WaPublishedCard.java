/*
 * Renders a fixed-height activity card: a framed cover image with rounded top corners, a caption
 * laid over the cover's bottom edge, a description line, an action button and a corner tag. Each
 * model change runs updateView, which is an empty hook here. loadImage fetches the cover from a
 * URL, or falls back to the resource given to setBgResId and shows an icon overlay. It turns on
 * the caption's shadow only after a remote image arrives. release cancels any pending cover
 * request. onMeasure derives every child's size from the card width and scaled constants, and
 * onLayout stacks the lower children from the cover's bottom edge.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.group.combination.WaBasicCombinationCard;

import unnamed.ImageLoadException;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageTarget;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;
import unnamed.RoundCornerTransform;
import unnamed.StringUtils;

class WaPublishedCard extends WaBasicCombinationCard {

    protected ImageView mBgView;
    protected ImageView mCoverImageView;
    protected ImageView mIconView;
    protected ActivityTitleView mActivityTitleView;
    protected TextView mDescView;
    protected ActionButton mActionBtn;
    /**
     * Cover height in scaled units; onMeasure trims one more unit from it.
     */
    private int mImageHeight;
    protected RoundCornerTransform.Config mRoundConfig;
    protected View mTag;

    public WaPublishedCard(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mImageHeight = LayoutUtil.scaleToScreen(180);

        mRoundConfig = new RoundCornerTransform.Config();
        mRoundConfig.cornerRadius = LayoutUtil.dpToPx(4);
        // Only the top corners are rounded, so the cover's flat bottom meets the content below it.
        mRoundConfig.roundBottomLeft = false;
        mRoundConfig.roundBottomRight = false;

        // Children draw in the order they are added, so the frame sits beneath the cover, and the
        // caption, tag and button draw over earlier views.
        mBgView = new ImageView(context);
        addView(mBgView);

        mCoverImageView = new ImageView(context);
        mCoverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCoverImageView);


        mIconView = new ImageView(context);
        addView(mIconView);

        mActivityTitleView = new ActivityTitleView(context);
        addView(mActivityTitleView);

        mDescView = new TextView(context);
        mDescView.setTextColor(0xff424242);
        mDescView.setTextSize(12);
        addView(mDescView);

        mTag = new View(context);
        addView(mTag);

        mActionBtn = new ActionButton(context);
        addView(mActionBtn);
    }

    /**
     * Resource that loadImage uses for the cover when it gets an empty URL; set it before calling
     * loadImage.
     */
    private int bgResId;

    public void setBgResId(int bgResId) {
        this.bgResId = bgResId;
    }

    @Override
    protected void onModelChanged(CardModel model) {
        super.onModelChanged(model);
        // updateView is empty here, so a model change binds nothing unless a subclass overrides
        // it.
        updateView();
    }

    protected void updateView() {
    }


    @Override
    public void release() {
        super.release();
        // Cancels the cover request and empties the view, so the card holds no image after
        // release.
        ImageRequestManager.clear(mCoverImageView);
        mCoverImageView.setImageDrawable(null);
    }


    protected void loadImage(String imageUrl) {
        // Each call resets what a previous bind left behind: the pending request, the drawable,
        // the caption shadow and the icon overlay.
        ImageRequestManager.clear(mCoverImageView);
        mCoverImageView.setImageDrawable(null);
        mActivityTitleView.setShadowEnabled(false);
        mIconView.setVisibility(GONE);
        if (!StringUtils.isEmpty(imageUrl)) {
            ImageLoader.with(getContext()).loadUrl(imageUrl)
                    .apply(new RequestOptions()
                            .cacheStrategy(ImageOptions.DEFAULT)
                            .dontAnimate()
                            .transform(new RoundCornerTransform(WaApplication.appContext, mRoundConfig))
                    )
                    .listener(new ImageLoadListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable ImageLoadException e, Object model, ImageTarget<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, ImageTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The caption gradient appears only once a remote cover is ready, so
                            // on the fallback resource or after a failed load the overlaid caption
                            // stays transparent.
                            mActivityTitleView.setShadowEnabled(true);
                            return false;
                        }
                    })
                    .into(mCoverImageView);
        } else {
            ImageLoader.with(getContext()).loadResource(bgResId)
                    .apply(new RequestOptions()
                            .cacheStrategy(ImageOptions.DEFAULT)
                            .dontAnimate()
                            .transform(new RoundCornerTransform(WaApplication.appContext, mRoundConfig))
                    )
                    .into(mCoverImageView);
            // The icon overlay shows only with the fallback resource.
            mIconView.setVisibility(VISIBLE);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cardWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int cardHeight = LayoutUtil.scaleToScreen(310);
        // Example with scaleToScreen taken as 1:1 and a width of 1080: image width 1064, cover
        // 1062x179, frame 1064x294 and action button 1032 wide. The card is always 310 scaled
        // units tall.
        int imageSize = cardWidth - LayoutUtil.scaleToScreen(16);
        int bgWidth = cardWidth - LayoutUtil.scaleToScreen(16);
        int bgHeight = cardHeight - LayoutUtil.scaleToScreen(16);
        LayoutUtil.measureExactly(mCoverImageView, imageSize - LayoutUtil.scaleToScreen(2), mImageHeight - LayoutUtil.scaleToScreen(1));
        LayoutUtil.measureSquare(mIconView, LayoutUtil.scaleToScreen(90));
        // The rounding size is taken from the first measured cover only; later width changes keep
        // those first values.
        if (mRoundConfig.width == 0) {
            mRoundConfig.width = mCoverImageView.getMeasuredWidth();
            mRoundConfig.height = mCoverImageView.getMeasuredHeight();
        }
        mDescView.measure(0, 0);
        LayoutUtil.measureExactly(mTag,LayoutUtil.dpToPx(74),LayoutUtil.dpToPx(28));

        LayoutUtil.measureExactly(mActivityTitleView, imageSize, 0);
        LayoutUtil.measureExactly(mActionBtn, imageSize - LayoutUtil.scaleToScreen(16) * 2, LayoutUtil.dpToPx(58));
        LayoutUtil.measureExactly(mBgView, bgWidth, bgHeight);

        setMeasuredDimension(cardWidth, cardHeight);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin = LayoutUtil.scaleToScreen(8);
        // The cover sits one unit inside the frame on each side, matching the 2 units of width and
        // 1 unit of height trimmed from it in onMeasure.
        LayoutUtil.layoutAt(mCoverImageView, margin + LayoutUtil.scaleToScreen(1), margin + LayoutUtil.scaleToScreen(1));
        LayoutUtil.layoutAt(mBgView, margin, margin);
        LayoutUtil.layoutAt(mIconView, margin + LayoutUtil.scaleToScreen(16), margin + LayoutUtil.scaleToScreen(16));

        // The caption's bottom lines up with the cover's bottom, so the caption overlays the lower
        // part of the image.
        int top = mCoverImageView.getBottom() - mActivityTitleView.getMeasuredHeight();
        LayoutUtil.layoutAt(mActivityTitleView, margin, top);

        int top1 = mCoverImageView.getBottom() + LayoutUtil.dpToPx(8);
        LayoutUtil.layoutAt(mDescView, margin + LayoutUtil.scaleToScreen(16), top1);


        // The button goes 16 scaled units below the description. For example, a cover bottom at
        // 188px, an 8dp gap of 24px and 40px of text put the description at 212 and the button at
        // 268.
        int top2 = top1 + (mDescView.getMeasuredHeight() + LayoutUtil.scaleToScreen(16));
        LayoutUtil.layoutAt(mActionBtn, margin + LayoutUtil.scaleToScreen(16), top2);

        // The tag is pinned to the frame's top-right corner, inset 16 scaled units.
        LayoutUtil.layoutAt(mTag, mBgView.getRight() - mTag.getMeasuredWidth() - LayoutUtil.scaleToScreen(16), mBgView.getTop() + LayoutUtil.scaleToScreen(16));
    }
}
