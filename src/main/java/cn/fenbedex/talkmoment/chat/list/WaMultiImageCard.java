/*
 * Shows a message's images as a three-column grid card. setModel takes the images from the row's
 * data model, or builds them from its data text, and then rebuilds the grid's image views. The
 * grid sizes each cell to a third of its width, less two gaps, and loads each image only during
 * layout, so a rebuilt grid shows its pictures once layout runs again. A tap on a cell hands the
 * whole image set and that cell's index to the media player.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.chat.data.FireworksImageModel;

import unnamed.LayoutUtil;
import unnamed.MediaManager;

/**
 * Several images in one message, in a grid of three columns (at most nine); a tap opens that
 * image in the viewer.
 */
public class WaMultiImageCard extends WaChatBasicCard {

    /**
     * Caps the number of cells built, so a tenth or later image gets no cell, though a tap still
     * hands the player the full set.
     */
    private static final int MAX_IMAGES = 9;

    private final ImageGrid mGrid;
    private FireworksImageModel mImages;

    public WaMultiImageCard(Context context) {
        super(context, "multi_image");
        mGrid = new ImageGrid(context);
    }

    @Override
    public ViewGroup getContent() {
        return mGrid;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        // When the base class marks the model as unchanged, the grid already built for it is kept
        // as it is.
        if (mIsSameModel) {
            return;
        }
        mImages = model.getDataModel() instanceof FireworksImageModel
                ? (FireworksImageModel) model.getDataModel() : new FireworksImageModel(model.getData());
        mGrid.bind();
    }

    private class ImageGrid extends FrameLayout {
        private final int gap = LayoutUtil.dp(4);
        private int cell;

        ImageGrid(Context context) {
            super(context);
        }

        void bind() {
            removeAllViews();
            int count = Math.min(MAX_IMAGES, mImages.getCount());
            for (int i = 0; i < count; i++) {
                // The loop variable is copied to a final local so each click listener captures its
                // own cell's index.
                final int index = i;
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(0xFFEEEEEE);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaManager.getInstance().play(mImages, index);
                    }
                });
                addView(image);
            }
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Three cells and two gaps fill the width: at 320 px wide with an 8 px gap, each cell
            // is (320 - 16) / 3 = 101 px after integer division.
            cell = (width - gap * 2) / 3;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                LayoutUtil.measureExactly(getChildAt(i), cell, cell);
            }
            // Rounds the count up to whole rows, so 4 images give (4 + 2) / 3 = 2 rows; with no
            // images the height is zero rather than a single negative gap.
            int rows = (count + 2) / 3;
            setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * gap);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                ImageView image = (ImageView) getChildAt(i);
                // Cells fill row by row, so index 4 sits in column 1 of row 1.
                LayoutUtil.layout(image, (cell + gap) * (i % 3), (cell + gap) * (i / 3));
                // The image is loaded on every layout pass, at the cell size measured just before
                // it.
                LayoutUtil.loadImage(image, mImages.getUrl(i), cell, cell, LayoutUtil.dp(4));
            }
        }
    }
}
