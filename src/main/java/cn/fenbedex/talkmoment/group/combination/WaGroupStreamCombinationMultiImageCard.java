/*
 * Shows a card's images as a grid of tappable thumbnails. onModelChanged parses the card data into
 * a FireworksImageModel and rebuilds the grid, which adds one ImageItemView per item. Each view
 * starts its own center-cropped load in its constructor and retries once without the small variant
 * if that load fails. The grid measures one image at its own size and two or more as equal squares
 * in rows of three; the card's height is the grid plus the bottom gap. A tap reports an event and
 * hands the image model and index to the media player, whose result rebuilds the grid.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;
import cn.fenbedex.talkmoment.chat.list.CachedImageView;
import cn.fenbedex.talkmoment.chat.list.ChatEvent;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.lab.LabManager;

import java.util.Map;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestListener;
import unnamed.LayoutUtil;
import unnamed.LoadException;
import unnamed.MediaManager;
import unnamed.RequestBuilder;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.Target;

public class WaGroupStreamCombinationMultiImageCard extends WaGroupStreamCombinationBasicCard {

    private ImageGridLayout mContentView;



    public WaGroupStreamCombinationMultiImageCard(@NonNull Context context) {
        super(context);

        mContentView = new ImageGridLayout(context);
        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The grid gets the exact card width and a height spec of 0, so its height in onMeasure
        // starts from 0.
        mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(width, 0 + mContentView.getMeasuredHeight() + mGap );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.setPosition(mContentView, 0, 0);
    }

    /**
     * One grid cell, which binds its item map as soon as it is constructed, so building a cell
     * starts its load.
     */
    class ImageItemView extends CachedImageView {

        private RequestBuilder imageRequest;

        public ImageItemView(Context context, final Map map, final int index) {
            super(context);

            isStale(map);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage(index);
                }
            });
        }

        /**
         * Any exception while reporting the title is ignored so the tap still proceeds. Playback
         * needs a non-empty URL at the index, type 999, and an index below the item count.
         */
        private void openImage(int index){
            try {
                if (mFireworksImgModel.getTitle()!=null) {
                    LabManager.getInstance().reportState(ChatEvent.create("action_img_start", mFireworksImgModel.getTitle()));
                }
            } catch (Exception e) {
            }
            if (mFireworksImgModel != null
                    && !TextUtils.isEmpty(mFireworksImgModel.getUrl(index))
                    && mFireworksImgModel.type == 999
                    && index < mFireworksImgModel.getCount()) {
                // When the player reports a result, the whole grid is rebuilt from the same model.
                mFireworksImgModel.setCallback(new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        mContentView.setImages(mFireworksImgModel);
                    }
                });

                if (mModel.getModel() instanceof CardData) {
                    mFireworksImgModel.legoId = ((CardData) mModel.getModel()).lastUpdateTime;
                }
                MediaManager.getInstance().play(mFireworksImgModel, index);
            }
        }

        /**
         * When offline, no request is built and the cell is left unbound.
         */
        private void isStale(final Map map) {

            if (StringUtils.isOffline(getContext())) {
                return;
            }

            final String src = (String) map.get("src");
            RequestOptions options = new RequestOptions()
                    .placeholderRes(R.drawable.bg_posting_image)
                    .centerCrop().placeholder(ImageOptions.DEFAULT_PLACEHOLDER);
            imageRequest = ImageLoader.with(getContext())
                    .load(src)
                    .listener(new ImageRequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable LoadException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                // A failed _small load whose map still says small flips the flag
                                // and rebinds with the same request; once the flag is false this
                                // check fails, so the retry happens at most once. A missing or
                                // non-Boolean small entry throws inside the try and is swallowed,
                                // so no retry occurs.
                                if (e != null && model != null && model.toString().endsWith("_small")) {
                                    if((Boolean) map.get("small")){
                                        map.put("small", false);
                                        if (imageRequest != null) {
                                            bindParams(map, imageRequest);
                                        }
                                    }
                                }
                            } catch (Exception ex) {

                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    });

            imageRequest.apply(options);
            if (imageRequest != null) {
                bindParams(map, imageRequest);
            }
        }
    }

    private FireworksImageModel mFireworksImgModel;
    /**
     * This 1dp gap between grid cells is the field that ImageGridLayout reads.
     */
    private int mMoreImagePadding = LayoutUtil.dp(1);
    @Override
    protected void onModelChanged(final CardModel model) {
        super.onModelChanged(model);

        mFireworksImgModel = new FireworksImageModel(model.getData());
        mContentView.setImages(mFireworksImgModel);
    }

    @Override
    public void release() {
        super.release();
        // Resets and removes every cell after the avatar request is cleared.
        mContentView.clearImages();
    }

    @Override
    public View getContent() {
        return mContentView;
    }

    class ImageGridLayout extends FrameLayout {

        public ImageGridLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // A single image is measured unconstrained and sets the grid height. With no images,
            // the height stays at the spec size.
            if (getChildCount() == 1) {
                getChildAt(0).measure(0, 0);
                height = getChildAt(0).getMeasuredHeight();
            } else if (getChildCount() > 1) {
                // 多图
                int imageSize = (width - 2 * mMoreImagePadding) / 3;

                // Three or more images share the width in thirds, and two images share it in
                // halves. On a 1080 px width with a 3 px gap, that gives 358 px or 538 px squares.
                if (getChildCount() == 2) {
                    imageSize = (width - mMoreImagePadding) / 2;
                }

                // Rows round up. For example, 4 images give (4 - 1) / 3 + 1 = 2 rows, adding 718.
                int rowCount = (getChildCount() - 1) / 3 + 1;

                // Adds the row heights plus the gaps between rows: 5 images of 358 px make 2 rows,
                // so 2 * 358 + 3 = 719 px.
                height += rowCount * imageSize + (rowCount - 1) * mMoreImagePadding;

                for (int i = 0; i < getChildCount(); i++) {
                    ImageItemView imageItemView = (ImageItemView) getChildAt(i);
                    LayoutUtil.setSize(imageItemView, imageSize, imageSize);
                }
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                ImageItemView imageItemView = (ImageItemView) getChildAt(i);
                // Cell i goes to column i % 3 and row i / 3, each step being one cell plus the
                // gap; two 538 px cells sit at x = 0 and x = 541.
                LayoutUtil.setPosition(imageItemView, (imageItemView.getMeasuredWidth() + mMoreImagePadding) * (i % 3), (imageItemView.getMeasuredHeight() + mMoreImagePadding) * (i / 3));
            }
        }

        public void setImages(FireworksImageModel model) {
            // Resets and removes the old cells before adding one new cell per item, each with its
            // index for taps.
            clearImages();
            removeAllViews();
            int count = model.getCount();
            for (int i = 0; i < count; i++) {
                addView(new ImageItemView(getContext(), model.getItem(i), i));
            }
        }

        public void clearImages() {
            for (int i = 0; i < getChildCount(); i++) {
                if(getChildAt(i) instanceof CachedImageView){
                    ((CachedImageView) getChildAt(i)).reset();
                }
            }
            removeAllViews();
        }
    }
}
