package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes an image for a chat card. The first size it is given fixes the scale (the image fits
 * {@link #getMaxWidth()} x {@link #getMaxHeight()}, and is drawn at most one pixel per dp); later
 * sizes, such as the real size of a thumbnail that arrives, are shown at that same scale, so a
 * card keeps its size. An image much taller than wide is a long image: it shows its top
 * {@link #getMaxHeight()} and keeps its whole height in fullHeight.
 */
public class BitmapCalculator {

    /** Height over width above which a too-tall image is cut rather than shrunk. */
    private static final float LONG_RATIO = 3f;

    /** A size in pixels. */
    public static class BitmapSize {
        public int width;
        public int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** A display size, with the whole height of a long image. */
    public static class TransformParam extends BitmapSize {
        public int fullHeight;
        public boolean isLongImage;
    }

    protected final DisplayMetrics metrics;
    private float scale = 0;

    public BitmapCalculator(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    protected int getMaxWidth() {
        return Math.round(200 * metrics.density);
    }

    protected int getMaxHeight() {
        return Math.round(240 * metrics.density);
    }

    /** The most a pixel of the image is enlarged. */
    protected float getMaxScale() {
        return metrics.density;
    }

    public TransformParam calculate(int width, int height) {
        TransformParam param = new TransformParam();
        if (width <= 0 || height <= 0) {
            param.width = getMaxWidth();
            param.height = getMaxWidth();
            param.fullHeight = param.height;
            return param;
        }
        if (scale <= 0) {
            scale = Math.min(getMaxWidth() / (float) width, getMaxScale());
            boolean isLong = height / (float) width > LONG_RATIO;
            if (!isLong && height * scale > getMaxHeight()) {
                scale = getMaxHeight() / (float) height;
            }
        }
        param.width = Math.max(1, Math.round(width * scale));
        param.fullHeight = Math.max(1, Math.round(height * scale));
        param.isLongImage = param.fullHeight > getMaxHeight();
        param.height = param.isLongImage ? getMaxHeight() : param.fullHeight;
        return param;
    }
}
