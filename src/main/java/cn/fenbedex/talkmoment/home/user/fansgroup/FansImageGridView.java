/*
 * Lays out up to three thumbnails from a JSON array in one row, rounding only the row's outer
 * corners. setDatas parses each entry and adds either an image cell or a cover cell with a play
 * icon. Once the real cell count is known, it redoes every cell's corner background. Images load
 * 500 ms later through loadImageDelayed, which reads the same itemCount to choose the rounded
 * corners. onMeasure sizes the cells from the width, and onLayout places them left to right, 16dp
 * down, with 1dp gaps.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.group.GroupListBridge;
import unnamed.ImageRequestManager;
import unnamed.JsonUtil;
import unnamed.ViewUtils;

public class FansImageGridView extends ViewGroup {

    /**
     * Cell height, and also the side length when there are three cells; it is recomputed on every
     * onMeasure.
     */
    private int itemWidth = 0;
    private GroupListBridge group;
    /**
     * Row size used by the corner rules. applyCornerBackground reads it, and so do the delayed
     * image loads when they run.
     */
    private int itemCount = 1;
    /**
     * Added to the cell height in onMeasure. When it is 0, after clear, the grid measures 1px
     * tall.
     */
    private int gridHeight;
    private int playIconSize;
    private int cornerRadius;
    private boolean compact = false;
    private int playIconMargin;

    public void setIsBig(boolean big) {
        this.big = big;
    }

    private boolean big = true;

    public FansImageGridView(Context context, GroupListBridge group, boolean compact) {
        super(context);
        this.group = group;
        this.compact = compact;

        // Each setDatas call overwrites this with 16dp.
        gridHeight = ViewUtils.dp(40);

        playIconSize = ViewUtils.dp(20);
        cornerRadius = ViewUtils.dp(8);
        playIconMargin = ViewUtils.dp(2);
    }

    public void setDatas(JSONArray imgs) {
        // Cancels pending image requests on the old cells before those cells are removed.
        releaseImages();
        this.removeAllViews();

        // Only the first three entries are used. itemCount is set again to the number of cells
        // actually added once the loop ends, because each cell's corner shape depends on it.
        itemCount = Math.min(imgs.length(), 3);

        gridHeight = ViewUtils.dp(16);

        for (int i = 0; i < itemCount; i++) {
            try {
                // Each entry is itself a JSON string that gets parsed. An entry that fails to
                // parse, or a cover entry that lacks "cover_img", throws and is skipped by the
                // empty catch. So fewer cells than entries may be added.
                String json = imgs.getString(i);
                JSONObject jsonData = new JSONObject(json);

                // entries without "src" carry a "cover_img" and are shown with a play icon
                boolean isVideo = !jsonData.has("src");
                String src = jsonData.optString("src");

                if (!isVideo) {
                    // An image entry with an empty "src" is skipped. Otherwise its "thumb" is
                    // used, with "src" as the fallback.
                    if (JsonUtil.isEmpty(src)) {
                        continue;
                    }
                    String thumb = jsonData.optString("thumb");
                    if (JsonUtil.isEmpty(thumb)) {
                        addImageItem(src);
                    } else {
                        addImageItem(thumb);
                    }

                } else {
                    // A cover entry uses the thumb of "cover_img", falling back to its src. If
                    // both are empty, no cell is added.
                    String src1 = jsonData.getJSONObject("cover_img").getString("src");
                    String thumb = jsonData.getJSONObject("cover_img").optString("thumb");

                    if (!JsonUtil.isEmpty(thumb)) {
                        addCoverItem(thumb);
                    } else if (!JsonUtil.isEmpty(src1)) {
                        addCoverItem(src1);
                    }
                }
            } catch (Exception e) {
            }
        }

        // During the loop, cells got backgrounds based on the provisional count; this pass redoes
        // them with the real count. For example, if the middle of three entries is skipped, the
        // second cell was position 1 of 3 and got a plain middle background. It is now the last of
        // 2 and gets rounded right corners.
        itemCount = getChildCount();
        for (int i = 0; i < itemCount; i++) {
            applyCornerBackground(getChildAt(i), i, itemCount, getDefaultImageBg());
        }


        // The placeholder appears only when the array itself is empty. If entries exist but all
        // are skipped, the grid stays empty.
        if (imgs.length() == 0) {
            TextView textView = new TextView(getContext());
            textView.setText("这里还没有任何内容");
            textView.setTextSize(14);
            textView.setTextColor(0xffa6a5a6);
            textView.setGravity(Gravity.CENTER);
            ViewUtils.setRoundBackground(textView, 0xfff1f3f5, ViewUtils.dp(8));
            addView(textView);
            itemCount = 1;
        }
    }

    private void addImageItem(String url) {
        // The position is the number of cells already added, so skipped entries leave no gaps in
        // the corner order.
        int currentCount = getChildCount();

        DebugLog.log("abc: addImageItem position:" + currentCount);
        ImageGridItem imageGridItem = new ImageGridItem(getContext(), url, currentCount);

        int defaultColor = getDefaultImageBg();
        applyCornerBackground(imageGridItem, currentCount, itemCount, defaultColor);

        addView(imageGridItem);
    }


    private void addCoverItem(String src) {
        int currentCount = getChildCount();

        CoverGridItem coverGridItem = new CoverGridItem(getContext());
        int defaultColor = getDefaultImageBg();
        applyCornerBackground(coverGridItem, currentCount, itemCount, defaultColor);
        coverGridItem.loadImage(src, currentCount);

        addView(coverGridItem);
    }


    private int getDefaultImageBg() {
        if (this.group == null) return 0x1a000000;
        FansGroupModel fansGroupModel = this.group.fansGroup;
        if (fansGroupModel != null && fansGroupModel.theme != null && ColorUtils.isDark(fansGroupModel.theme.getColor()))
            return 0x1affffff;
        return 0x1a000000;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = gridHeight;

        int realWidth = width;

        // Example with a 360dp width: (360 - 34) / 3 = 108dp, which is under the 128dp cap. Three
        // cells become 108dp squares, one cell is 328 by 108dp, and each of two cells is about
        // 163dp wide. The two-cell 33dp is the single-cell 32dp plus the 1dp gap that onLayout
        // leaves between cells.
        itemWidth = (realWidth - ViewUtils.dp(34)) / 3;
        itemWidth = Math.min(itemWidth, ViewUtils.dp(128));

        if (getChildCount() == 1) {
            ViewUtils.measureView(getChildAt(0), realWidth - ViewUtils.dp(32), itemWidth);
        } else if (getChildCount() == 2) {
            int cw = (realWidth - ViewUtils.dp(33)) / 2;
            for (int i = 0; i < getChildCount(); i++) {
                ViewUtils.measureView(getChildAt(i), cw, itemWidth);
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                ViewUtils.measureSquare(getChildAt(i), itemWidth);
            }
        }

        // After setDatas, gridHeight is 16dp, so the height is 16dp plus one cell height, matching
        // the 16dp top offset in onLayout. After clear, the height is 1px.
        height = gridHeight != 0 ? height + itemWidth : 1;

        setMeasuredDimension(realWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cells start at the page padding, and each one is followed by a 1dp gap.
        int x = ViewUtils.getPagePadding();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            ViewUtils.layoutView(child, x, ViewUtils.dp(16));

            x += child.getMeasuredWidth() + ViewUtils.dp(1);
        }
    }


    public void releaseImages() {
        // Cancels image requests for every cell kind, including the inner images of cover, image
        // and video cells.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof ImageView) {
                ImageRequestManager.clear(child);
            }

            if (child instanceof CoverGridItem) {
                ImageRequestManager.clear(((CoverGridItem) child).image);
            }

            if (child instanceof ImageGridItem) {
                ImageRequestManager.clear(((ImageGridItem) child).image);
            }

            if (child instanceof VideoGridItem) {
                ImageRequestManager.clear(((VideoGridItem) child).image);
            }
        }
    }

    /**
     * Removes all cells and zeroes gridHeight, so the next measure gives a 1px height until
     * setDatas runs again.
     */
    public void clear() {
        removeAllViews();
        gridHeight = 0;
        requestLayout();
    }

    /**
     * A lone cell gets all four corners rounded, the first cell its left corners and the last cell
     * its right corners; middle cells get a plain colour. The radii arrays run top-left,
     * top-right, bottom-right, bottom-left as x/y pairs.
     */
    private void applyCornerBackground(View view, int position, int total, int color) {
        if (total == 1) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(cornerRadius);
            gradientDrawable.setColor(color);
            view.setBackground(gradientDrawable);
        } else if (position == 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
            gradientDrawable.setColor(color);
            view.setBackground(gradientDrawable);
        } else if (position == total - 1) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            gradientDrawable.setColor(color);
            view.setBackground(gradientDrawable);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * The cover image fills the cell, and a 36dp play icon is centred on top of it.
     */
    public class CoverGridItem extends ViewGroup {
        private final ImageView image;
        private ImageView playImg;

        public CoverGridItem(Context context) {
            super(context);
            image = new ImageView(getContext());
            addView(image);

            playImg = new ImageView(getContext());
            playImg.setImageResource(R.mipmap.private_message_play);
            playImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(playImg);
        }

        public void loadImage(String src, int position) {
            loadImageDelayed(image, src, position);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewUtils.measureView(image, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            ViewUtils.measureSquare(playImg, ViewUtils.dp(36));

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            ViewUtils.layoutView(image, 0, 0);

            ViewUtils.layoutCenter(playImg);
        }
    }

    /**
     * The image fills the cell. Its load starts in the constructor, and position decides the
     * corner rounding.
     */
    public class ImageGridItem extends ViewGroup {
        private final ImageView image;

        public ImageGridItem(Context context, String src, int position) {
            super(context);
            image = new ImageView(context);
            addView(image);

            loadImageDelayed(image, src, position);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewUtils.measureView(image, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            ViewUtils.layoutView(image, 0, 0);
        }
    }

    /**
     * Image, overlay and label cover the whole cell. The play icon, sized owner.playIconSize, is
     * measured and placed at owner.playIconMargin from the top-left only while it is visible.
     */
    public class VideoGridItem extends ViewGroup {
        private ImageView image;
        private ImageView playIcon;
        private TextView label;
        private View overlay;
        FansImageGridView owner;

        protected VideoGridItem() {
            super(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            ViewUtils.measureView(image, width, height);
            ViewUtils.measureView(overlay, width, height);
            ViewUtils.measureView(label, width, height);

            if (playIcon.getVisibility() == VISIBLE) {
                ViewUtils.measureView(playIcon, owner.playIconSize, owner.playIconSize);
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            ViewUtils.layoutView(image, 0, 0);
            ViewUtils.layoutView(overlay, 0, 0);
            ViewUtils.layoutView(label, 0, 0);
            if (playIcon.getVisibility() == VISIBLE) {
                ViewUtils.layoutView(playIcon, owner.playIconMargin, owner.playIconMargin);
            }
        }
    }

    // rounds only the outer corners of the first and last cell
    private void loadImageDelayed(final ImageView imageView, final String url, final int position) {
        // Runs 500 ms later and reads both itemCount and the image's measured size at that time.
        // So the load sees the final count from setDatas and a size the view did not yet have when
        // the cell was created. The rounding flags for each position follow the same pattern as
        // applyCornerBackground.
        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void execute() {
                if (itemCount == 1) {
                    ViewUtils.loadRoundImage(imageView, url, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), ViewUtils.dp(8), true, true, true, true);
                } else if (position == 0) {
                    ViewUtils.loadRoundImage(imageView, url, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), ViewUtils.dp(8), true, false, false, true);
                } else if (position == itemCount - 1) {
                    ViewUtils.loadRoundImage(imageView, url, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), ViewUtils.dp(8), false, true, true, false);
                } else {
                    DebugLog.log("abc: load image at center:" + url);
                    ViewUtils.loadRoundImage(imageView, url, imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), ViewUtils.dp(8), false, false, false, false);
                }
            }
        }, 500);
    }
}
