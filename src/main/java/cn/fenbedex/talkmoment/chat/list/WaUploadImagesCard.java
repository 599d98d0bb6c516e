/*
 * Chat-list card that shows one uploaded or fetched image with an upload-progress overlay and a
 * small label in the bottom-left corner. setModel builds a FireworksImageModel from the card data,
 * prefers its url over its thumb, and loads that address into the inner ImageView through
 * ImageLoader. When the drawable arrives, its size is stored in mSingleBitmapWidth and
 * mSingleBitmapHeight, and ContentView is re-measured to that size. Upload state lives in an
 * UploadProgressData attached to the CardModel; its listener and the attach callback both route
 * into setProgress. ContentView's constructor creates mImageView, mNum and mProgressTextView, so
 * it has to run before setModel or setProgress touches them.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.data.UploadProgressData;

import com.bumptech.glide.load.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapCalculator;
import unnamed.FireworksManager;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestBuilder;
import unnamed.ImageRequestListener;
import unnamed.ImageTarget;
import unnamed.LayoutUtil;
import unnamed.LoadError;
import unnamed.Logger2;
import unnamed.RequestOptions;
import unnamed.SizeTransformation;
import unnamed.StringUtils;

public class WaUploadImagesCard extends WaChatBasicCard implements INoProGuard {
    /**
     * Sizes in dp, turned into pixels by LayoutUtil.dp in the fields below; the single-image size
     * is the layout size used until a loaded image reports its own.
     */
    private static final int SINGLE_BITMAP_HEIGHT = 140;
    private static final int SINGLE_BITMAP_WIDTH = 240;
    private static final int MAX_BITMAP_WIDTH = 240;
    private static final int MAX_BITMAP_HEIGHT = 140;

    private static final int MIN_BITMAP_WIDTH = 60;
    private static final int MIN_BITMAP_HEIGHT = 60;

    /**
     * Last non-empty address handed to the loader by setModel; stays empty while no model has
     * supplied one.
     */
    private String mUrl = "";

    protected boolean mIsRequest = false;

    private int mMaxBitmapWidth = LayoutUtil.dp(MAX_BITMAP_WIDTH);
    private int mMinBitmapWidth = LayoutUtil.dp(MIN_BITMAP_WIDTH);
    private int mMaxBitmapHeight = LayoutUtil.dp(MAX_BITMAP_HEIGHT);
    private int mMinBitmapHeight = LayoutUtil.dp(MIN_BITMAP_HEIGHT);

    /**
     * Current pixel size of both the image and the progress overlay; ContentView.onMeasure reads
     * these, and resetWidthAndHeight and resetImageLayout overwrite them.
     */
    private int mSingleBitmapWidth = LayoutUtil.dp(SINGLE_BITMAP_WIDTH);
    private int mSingleBitmapHeight = LayoutUtil.dp(SINGLE_BITMAP_HEIGHT);

    private int mMinArea = LayoutUtil.dp(100) * LayoutUtil.dp(100);

    private int mBorder;
    private int mNumPadding;

    private int mRoundSize;

    private BitmapCalculator mBitmapCalculator;

    protected ContentView mContentView;
    private ImageView mImageView;
    private TextView mNum;

    private FireworksImageModel mFireworksImgModel;

    private boolean isAttach;

    private ProgressTextView mProgressTextView;

    /**
     * mLeftPadding is not declared in this class and is zeroed here. Building ContentView also
     * assigns mImageView, mNum and mProgressTextView, and every later method depends on them.
     */
    public WaUploadImagesCard(Context context) {
        super(context, "request_upload_image");
        mBitmapCalculator = new BitmapCalculator(context);
        mContentView = new ContentView(context);
        mNumPadding = LayoutUtil.dp(4);
        mLeftPadding = 0;
        mBorder = LayoutUtil.dp(10);
        mRoundSize = LayoutUtil.dp(4);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttach = true;
        Logger2.debug("yyy", getVerticalScrollbarPosition() + " onAttachedToWindow()");

        // Marks the shared progress data as on screen and replays its stored progress, so a
        // recycled card shows the current upload state rather than the one left by its previous
        // bind.
        if (mModel.mDataModel != null && mModel.mDataModel instanceof UploadProgressData) {
            ((UploadProgressData) mModel.mDataModel).attached = true;
            setProgress(((UploadProgressData) mModel.mDataModel).progress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        isAttach = false;
        Logger2.debug("yyy", getVerticalScrollbarPosition() + " onDetachedFromWindow()");

        // The attached flag is cleared before the superclass detach runs.
        if (mModel.mDataModel != null && mModel.mDataModel instanceof UploadProgressData) {
            ((UploadProgressData) mModel.mDataModel).attached = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void unsetModel() {
        super.unsetModel();
    }

    private ImageRequestBuilder builder;

    /**
     * Returns early when mIsSameModel is set after super.setModel, so a rebind neither reloads the
     * image nor adds another progress listener. Otherwise url wins over thumb, and if both are
     * empty the load is skipped. A missing mDataModel is replaced by a fresh UploadProgressData,
     * which the listener, setProgress and the click handler all cast to.
     */
    @Override
    public void setModel(final CardModel model) {
        super.setModel(model);
        if (mIsSameModel) {
            return;
        }
        mFireworksImgModel = new FireworksImageModel(model.getData());

        String url = "";

        if (!"".equals(mFireworksImgModel.getUrl())) {
            url = mFireworksImgModel.getUrl();
        } else if (!"".equals(mFireworksImgModel.getThumb())) {
            url = mFireworksImgModel.getThumb();
        }

        if (model.mDataModel == null) {
            model.mDataModel = new UploadProgressData();
        }

        ((UploadProgressData) model.mDataModel).addProgressListener(new UploadProgressData.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // The listener stays on the model after this card is rebound to another one. The
                // identity check stops it from writing progress into a card that now shows a
                // different message.
                if (mModel == model) {
                    setProgress(((UploadProgressData) model.mDataModel).progress);
                }
            }
        });

        if (!StringUtils.isEmpty(url)) {
            mUrl = url;
            // Default placeholder; it is replaced by the empty variant below when the model has no
            // extra data.
            RequestOptions op =
                    new RequestOptions()
                            .placeholder(R.drawable.placeholder_upload_image)
                            .scale(ImageOptions.CENTER_CROP)
                            .transform(new SizeTransformation(getContext(), mBitmapCalculator));

            builder = ImageLoader.with(getContext()).load(url)
                    .listener(new ImageRequestListener<Drawable>() {

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, ImageTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            int height = resource.getIntrinsicHeight();
                            int width = resource.getIntrinsicWidth();

                            if (!isFirstResource) {
                                resetWidthAndHeight(width, height);
                            } else {
                                BitmapCalculator.BitmapSize bitmapSize = mBitmapCalculator.calculate(width, height);
                                resetWidthAndHeight(bitmapSize.getWidth(), bitmapSize.getHeight());
                            }

                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<Drawable> target, boolean isFirstResource) {
                            // Failures are not handled here and leave the stored size unchanged.
                            return false;
                        }
                    });

            if (mModel.getExtraData() == null) {
                op.placeholder(R.drawable.placeholder_upload_image_empty);
            }

            builder.apply(op);
            loadUrl(mUrl);
        }
    }

    /**
     * Reuses the builder from the last setModel, so it does nothing until a model with an address
     * has been set. The click handler calls it again with the refreshed address after a fetch. An
     * IllegalStateException from the loader is caught, so it does not propagate out of a bind or a
     * click.
     */
    private void loadUrl(String url) {
        try {
            if (builder != null) {
                builder.load(url).into(mImageView);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Stores a new image size and schedules a re-measure. It skips when the size already matches
     * both the stored size and the card's measured size. A zero width or height falls back to the
     * maximum, so a drawable reporting 0 by 0 is laid out at 240 by 140 dp.
     */
    private void resetWidthAndHeight(int width, int height) {
        if (height == mSingleBitmapHeight && height == getMeasuredHeight() && width == mSingleBitmapWidth && width == getMeasuredWidth()) {
            return;
        }
        mSingleBitmapHeight = height;
        mSingleBitmapWidth = width;

        if (mSingleBitmapHeight == 0 || mSingleBitmapWidth == 0) {
            mSingleBitmapWidth = mMaxBitmapWidth;
            mSingleBitmapHeight = mMaxBitmapHeight;
        }
        // Posted to the view's queue, so the layout pass happens later on the UI thread;
        // ContentView.onMeasure then reads the new fields.
        post(new Runnable() {
            @Override
            public void run() {
                mContentView.requestLayout();
            }
        });
    }

    /**
     * Same idea as resetWidthAndHeight, but it has no zero fallback and no measured-size check,
     * and it re-lays out the card itself rather than ContentView.
     */
    private void resetImageLayout(int fixedWidth, int fixedHeight) {
        if (mSingleBitmapWidth == fixedWidth && mSingleBitmapHeight == fixedHeight) {
            return;
        }
        mSingleBitmapWidth = fixedWidth;
        mSingleBitmapHeight = fixedHeight;

        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Maps a progress value to the overlay. 0 to 99 shows a percentage, for example 42 shows
     * "42%". -1 shows the re-upload label with the reload icon. Any other value, 100 included,
     * hides the overlay. The percentage text is read from the model's progress field, not from the
     * argument.
     */
    private void setProgress(int progress) {
        Logger2.debug("yyy", "setProgress: " + progress);

        if (progress >= 0 && progress < 100) {
            mProgressTextView.setVisibility(VISIBLE);
            mProgressTextView.setTextWithIcon(((UploadProgressData) mModel.mDataModel).progress + "%", false);
        } else if (progress == -1) {
            mProgressTextView.setVisibility(VISIBLE);
            mProgressTextView.setTextWithIcon("重新上传", true);
        } else {
            mProgressTextView.setVisibility(GONE);
        }
    }

    /**
     * Centred text with an optional reload icon to its left, laid over the image while an upload
     * runs or after it has failed.
     */
    class ProgressTextView extends ViewGroup {
        private TextView mTextView;
        private ImageView mIconView;

        private int mIconSize = LayoutUtil.dp(16);

        private boolean mShowIcon;

        public ProgressTextView(Context context) {
            super(context);
            mTextView = new TextView(context);

            // This starting text stays only until setTextWithIcon first replaces it.
            mTextView.setText("点击重新上传");
            mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTextView.setTextColor(LayoutUtil.getColor(R.color.color_ff999999));

            addView(mTextView);

            mIconView = new ImageView(context);
            mIconView.setImageResource(R.drawable.chat_card_photo_reload_icon);
            mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addView(mIconView);
        }

        public void setTextWithIcon(String text, boolean showIcon) {
            mTextView.setText(text);

            if (showIcon) {
                mIconView.setVisibility(VISIBLE);
            } else {
                mIconView.setVisibility(GONE);
            }
            // Stored so that onLayout shifts the text right by the icon width only when the icon
            // is shown.
            mShowIcon = showIcon;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            mTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            LayoutUtil.setSize(mIconView, mIconSize, mIconSize);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            if (mShowIcon) {
                LayoutUtil.setPosition(mTextView, (width - mTextView.getMeasuredWidth() - mIconView.getMeasuredWidth()) / 2 + mIconView.getMeasuredWidth(),
                        (height - mTextView.getMeasuredHeight()) / 2);
            } else {
                LayoutUtil.setPosition(mTextView, (width - mTextView.getMeasuredWidth()) / 2,
                        (height - mTextView.getMeasuredHeight()) / 2);
            }

            LayoutUtil.setPosition(mIconView, (width - mTextView.getMeasuredWidth() - mIconView.getMeasuredWidth()) / 2,
                    (height - mIconView.getMeasuredHeight()) / 2);
        }
    }

    /**
     * Stacks the image, a mask, the number label and the progress overlay in that order, so the
     * mask sits under the label and the overlay is on top. Its constructor assigns the outer
     * card's view fields.
     */
    class ContentView extends FrameLayout implements OnLongClickListener {
        public View mMaskView;

        public ContentView(Context context) {
            super(context);
            mImageView = new ImageView(getContext());
            addView(mImageView);

            mMaskView = new View(context);
            mMaskView.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_image_msg_bg2));
            addView(mMaskView);

            mNum = new TextView(context);
            mNum.setTextSize(14);
            mNum.setTextColor(0x99f9f9f9);
            addView(mNum);

            mProgressTextView = new ProgressTextView(context);
            mProgressTextView.setBackgroundResource(R.drawable.chat_msg_photo_bg);
            addView(mProgressTextView);

            setOnLongClickListener(this);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failed upload (progress -1) takes precedence: the click is sent to the
                    // list bridge as action 14 and nothing else runs.
                    if (mModel.mDataModel != null && ((UploadProgressData) mModel.mDataModel).progress == -1) {
                        //重新上传
                        mListBridge.onAction(14, mModel);
                        return;
                    }

                    // Otherwise, only an image model with a title and type 999 reacts. It
                    // announces the parsed title to the chat view, fetches the image, and reloads
                    // the card with the new url or thumb whatever errorType the fetch reports. It
                    // also hands the model to FireworksManager.
                    if (mFireworksImgModel != null && !TextUtils.isEmpty(mFireworksImgModel.getTitle()) && mFireworksImgModel.type == 999) {
                        String msg = parseTitle(mModel.getData());
                        if (msg != null && !"".equals(msg)) {
                            ChatRoomController.getInstance().getChatView().notifyCard(ChatEvent.create("action_img_start", msg));
                        }

                        mFireworksImgModel.fetchImage(new ResultCallback2<Integer>() {
                            @Override
                            public void onResult(Integer errorType) {
                                String url = "";
                                if (!"".equals(mFireworksImgModel.getUrl())) {
                                    url = mFireworksImgModel.getUrl();
                                } else if (!"".equals(mFireworksImgModel.getThumb())) {
                                    url = mFireworksImgModel.getThumb();
                                }
                                loadUrl(url);
                            }
                        });

                        FireworksManager.getInstance().uploadImage(mFireworksImgModel);
                    }
                }
            });
        }

        /**
         * Returns the top-level title string, or an empty string when the key is absent or the
         * data is not valid JSON; in both of those cases the caller skips the notification.
         */
        private String parseTitle(String data) {
            String title = "";
            try {
                JSONObject json = new JSONObject(data);
                if (json.has("title")) {
                    title = json.getString("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        /**
         * Tints the image faintly while pressed and clears the tint on release or cancel. The
         * event still goes to the superclass, so click and long-click detection keep working.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mImageView.setColorFilter(0x08000000);
                    break;
                case MotionEvent.ACTION_UP:
                    mImageView.setColorFilter(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mImageView.setColorFilter(0);
                    break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.setSize(mImageView, mSingleBitmapWidth, mSingleBitmapHeight);
            setMeasuredDimension(mImageView.getMeasuredWidth(),
                    mImageView.getMeasuredHeight());

            int num = MeasureSpec.getSize(widthMeasureSpec);
            mNum.measure(MeasureSpec.makeMeasureSpec(num, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);

            LayoutUtil.setSize(mProgressTextView, mSingleBitmapWidth, mSingleBitmapHeight);

            LayoutUtil.setSize(mMaskView, mNum.getMeasuredWidth(), mNum.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            LayoutUtil.setPosition(mImageView, 0, 0);

            LayoutUtil.setPosition(mProgressTextView, 0, 0);

            LayoutUtil.setPosition(mNum, mNumPadding, getMeasuredHeight() - mNumPadding
                            - mNum.getMeasuredHeight()
            );

            LayoutUtil.setPosition(mMaskView, mNumPadding, getMeasuredHeight() - mNumPadding
                            - mNum.getMeasuredHeight()
            );
        }

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }
}
