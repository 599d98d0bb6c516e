/*
 * Shows the first image of a card's image data at a size fitted to the list width, or plays the
 * card's audio record when it has one. setModel parses the card data, clears the tall-image
 * marker, builds one image request with its placeholder and retry listener, and starts the load
 * through loadUrl. loadUrl binds nothing until that request exists. The source image size comes
 * from the data or from the loaded drawable and feeds resetWidthAndHeight, which turns it into the
 * view size that onMeasure and onLayout apply. A tap on the image either plays the record or hands
 * the image model to the media player, and the player's result reloads the image.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.chat.list.CachedImageView;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.lab.LabManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapCalculator;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestListener;
import unnamed.LayoutUtil;
import unnamed.LoadException;
import unnamed.MediaManager;
import unnamed.RequestBuilder;
import unnamed.RequestOptions;
import unnamed.ScreenBitmapCalculator;
import unnamed.StringUtils;
import unnamed.Target;

public class WaGroupSteamCombinationImageCard extends WaGroupStreamCombinationBasicCard {

    // 图片的宽度和高度
    private int mImageWidth = 0;
    private int mImageHeight = 0;

    /**
     * Sizes in dp, converted with LayoutUtil.dp; MAX_BITMAP_WIDTH minus 60 gives the 200dp
     * threshold that onLayout uses.
     */
    private static final int MAX_BITMAP_WIDTH = 260;
    private static final int MIN_BITMAP_WIDTH = 80;
    private static final int BITMAP_HEIGHT = 300;

    private CachedImageView mContentView;

    private int mMaxBitmapHeight;
    private int mMinBitmapWidth;
    /**
     * Target size of the image view in pixels. A width of -1 means not measured yet, so the first
     * onMeasure takes the full width.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;

    private BitmapCalculator mBitmapCalculator;

    private RequestBuilder builder;

    private FireworksImageModel mFireworksImgModel;

    public WaGroupSteamCombinationImageCard(@NonNull Context context) {
        super(context);

        setBackgroundColor(0xffffffff);
        mMinBitmapWidth = LayoutUtil.dp(MIN_BITMAP_WIDTH);
        // The width stays unset until the first measure, and the height starts at the 300dp cap.
        mBitmapWidth = -1;
        mBitmapHeight = LayoutUtil.dp(BITMAP_HEIGHT);
        mMaxBitmapHeight = LayoutUtil.dp(BITMAP_HEIGHT);

        mBitmapCalculator = new BitmapCalculator(context);

        mContentView = new CachedImageView(context);
        mContentView.setIsBigImg(true);
        // 充满整个 View
        mContentView.setImageScaleType(ImageView.ScaleType.FIT_XY);
        // This listener calls imageClick directly, so the itemClickable flag is not consulted for
        // taps on the image.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageClick();
            }
        });
        addView(mContentView);
    }


    private void imageClick() {
        // A card with an audio record plays it. Otherwise the tap opens the image, which needs
        // type 999 and a non-empty first URL.
        if (mModel.mRecord != null) {
            AudioDataModel model = mModel.mRecord;
            if (model != null && !"".equals(model.shareUrl)) {
                // Appends the state's lego id to share URLs on this share host; the contains check
                // stops repeated taps from adding it twice.
                if (model.shareUrl.contains("playground.app.example/wxshare") && !model.shareUrl.contains("&legoid=")) {
                    model.shareUrl = model.shareUrl + "&legoid=" + mModel.mState.getLegoId();
                }
                LabManager.getInstance().reportState(ChatEvent.create("action_read_start", model.text));
                MediaManager.getInstance().play(model);
            }
        } else {
            if (mFireworksImgModel != null
                    && !TextUtils.isEmpty(mFireworksImgModel.getUrl(0))
                    && mFireworksImgModel.type == 999) {
                // getTitle gives an empty string for a missing key or unparsable data, and the
                // else branch then reports the event with empty text.
                String title = getTitle(mModel.getData());
                if (title != null && !"".equals(title)) {
                    LabManager.getInstance().reportState(ChatEvent.create("action_img_start", title));
                } else {
                    LabManager.getInstance().reportState(ChatEvent.create("action_img_start", ""));
                }
                // When the player reports a result, the first image is bound again through
                // loadUrl.
                mFireworksImgModel.setCallback(new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        loadUrl();
                    }
                });
                if (mModel.getModel() instanceof CardData) {
                    mFireworksImgModel.legoId = ((CardData) mModel.getModel()).lastUpdateTime;
                }
                // A value of 0 or -1 counts as no lego id, whether it came from lastUpdateTime or
                // was left unset; the state's lego id is used then.
                if (mFireworksImgModel.legoId == 0 || mFireworksImgModel.legoId == -1) {
                    mFireworksImgModel.legoId = mModel.getStateModel().getLegoId();
                }
                MediaManager.getInstance().play(mFireworksImgModel);
            }
        }
    }

    /**
     * Reads the text field of the card JSON. A missing field or a JSONException yields an empty
     * string.
     */
    private String getTitle(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("text")) {
                return jsonObject.getString("text");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Once the source size is known, the view size is recomputed against this width. Setting a
        // measured width first gives resetWidthAndHeight a nonzero getMeasuredWidth, without which
        // it returns before sizing.
        if (mImageWidth != 0 && mImageHeight != 0) {
            setMeasuredDimension(width, 0);
            resetWidthAndHeight(mImageWidth, mImageHeight);
        }

        if (mBitmapWidth == -1)
            mBitmapWidth = width;

        // Only the width is clamped to the card. For example, a 150x150 image at density 3 asks
        // for 450x450 px, which on a 400 px wide card becomes 400x450.
        if (mBitmapWidth > width)
            mBitmapWidth = width;

        LayoutUtil.setSize(mContentView, mBitmapWidth, mBitmapHeight);

        // The card's height is the image height plus the bottom gap, and its width always fills
        // the spec.
        setMeasuredDimension(width, mGap + mBitmapHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content narrower than 200dp sits 16dp from the left edge; wider content is centred
        // horizontally.
        if (mContentView.getMeasuredWidth() < LayoutUtil.dp(MAX_BITMAP_WIDTH - 60)) {
            LayoutUtil.setPosition(mContentView, LayoutUtil.dp(16), 0);
        } else {
            LayoutUtil.setPosition(mContentView, (getMeasuredWidth() - mContentView.getMeasuredWidth()) / 2, 0);
        }
    }

    @Override
    public View getContent() {
        return mContentView;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);

        mFireworksImgModel = new FireworksImageModel(model.getData());
        String url = mFireworksImgModel.getUrl(0);

        int imageWidth = mFireworksImgModel.getWidth(0);
        int imageHeight = mFireworksImgModel.getHeight(0);

        // The tall-image marker is cleared on every bind because resetWidthAndHeight only turns it
        // on, and a recycled card would otherwise keep it.
        mContentView.setBigImgVisible(false);
        mBitmapCalculator = new ScreenBitmapCalculator(getContext());

        // With an empty URL or no network, no request is built and no load starts; the size fields
        // keep their previous values.
        if (StringUtils.isEmpty(url)) {
            return;
        }

        if (StringUtils.isOffline(getContext())) {
            return;
        } else {
            // Sizes from the data let the view take its final shape before the image arrives. The
            // layout request is posted so it runs after the current pass.
            if (imageWidth != 0 && imageHeight != 0) {
                resetWidthAndHeight(imageWidth, imageHeight);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mContentView.requestLayout();
                    }
                });
            }
            // This options object is changed below before builder.apply, so the placeholder
            // resource chosen there becomes part of the request.
            RequestOptions options = new RequestOptions().placeholder(ImageOptions.DEFAULT_PLACEHOLDER);
            builder = ImageLoader.with(getContext()).load(url).listener(new ImageRequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(@Nullable LoadException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    try {
                        // A failed load whose model string ends in _small, while the item is still
                        // marked small, is retried once. The small flag is cleared in both the
                        // model and the item map that loadUrl binds.
                        if (e != null && model != null && model.toString().endsWith("_small")) {
                            if (mFireworksImgModel.isSmall(0)) {
                                mFireworksImgModel.setSmall(false);
                                mFireworksImgModel.getItem(0).put("small", false);
                                loadUrl();
                            }
                        }
                    } catch (IllegalStateException ex) {

                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Runs only when the data carried no size, and uses the drawable's intrinsic
                    // size instead. imageWidth and imageHeight are the values captured when
                    // setModel ran.
                    if (imageWidth == 0 || imageHeight == 0) {
                        int measuredHeight = resource.getIntrinsicHeight();
                        int measuredWidth = resource.getIntrinsicWidth();
                        resetWidthAndHeight(measuredWidth, measuredHeight);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mContentView.requestLayout();
                            }
                        });
                    }
                    return false;
                }
            });

            // With no extra data the rejected placeholder is chosen; otherwise the posting
            // placeholder is used.
            if (mModel.getExtraData() == null) {
                options.placeholderRes(R.drawable.bg_img_being_rejected);
            } else {
                options.placeholderRes(R.drawable.bg_posting_image);
            }
            builder.apply(options);
            loadUrl();
        }
    }

    /**
     * Stores the source size and, once the view has a measured width, turns it into mBitmapWidth
     * and mBitmapHeight. Before the first measure only the stored size changes, and onMeasure
     * applies it later.
     */
    private void resetWidthAndHeight(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        if (getMeasuredWidth() == 0) {
            return;
        }
        // Skips the work when the stored size already equals both the target size and the measured
        // size.
        if (mImageHeight == mBitmapHeight && mImageHeight == getMeasuredHeight() && mImageWidth == mBitmapWidth && mImageWidth == getMeasuredWidth())
            return;

        // Images under 200 px wide keep their size scaled by density, with the height capped, and
        // they skip the minimum-size step. For example, 100x400 at density 3 gives 300x900, where
        // 900 is also the 300dp cap.
        if (mImageWidth < 200) {
            mBitmapWidth = (int) (mImageWidth * LayoutUtil.density());
            mBitmapHeight = Math.min((int) (mImageHeight * LayoutUtil.density()), mMaxBitmapHeight);
            return;
        } else if ((double) mImageWidth * 2.5 < (double) mImageHeight) {
            mBitmapHeight = mMaxBitmapHeight;
            mBitmapWidth = getMeasuredWidth();
            mContentView.setBigImgVisible(true);
        } else {
            // Other images fill the width and keep their ratio: 1000x500 on a 1080 px card gives
            // 1080x540.
            mBitmapWidth = getMeasuredWidth();
            mBitmapHeight = mImageHeight * mBitmapWidth / mImageWidth;
        }

        // Targets under 20dp in both width and height are enlarged by the larger of the two ratios
        // minSize / side.
        int minSize = LayoutUtil.dp(20);
        if (mBitmapWidth < minSize && mBitmapHeight < minSize) {
            float scale = Math.max(minSize / mBitmapWidth, minSize / mBitmapHeight);
            mBitmapWidth = (int) (scale * mBitmapWidth);
            mBitmapHeight = (int) (scale * mBitmapHeight);
        }
    }

    @Override
    public void release() {
        // super.release clears the avatar request, and the image view is reset after it.
        super.release();
        if (mContentView != null) {
            mContentView.reset();
        }
    }

    /**
     * Clears the view, puts the posting placeholder on it, then binds the first item's parameters
     * with the shared request. Before setModel builds a request, only the reset happens.
     */
    private void loadUrl() {
        try {
            mContentView.reset();
            mContentView.setPlaceHolder(R.drawable.bg_posting_image);
            if (builder != null) {
                mContentView.bindParams(mFireworksImgModel.getItem(0), builder);
            }
        } catch (IllegalStateException e) {

        }
    }
}
