package unnamed;

import android.content.Context;

/**
 * Sizes an image for a group post, which is as wide as the screen less its margins: the image
 * always fills that width, and is as tall as the screen is wide at most.
 */
public class ScreenBitmapCalculator extends BitmapCalculator {

    private static final int MARGIN_DP = 16;

    public ScreenBitmapCalculator(Context context) {
        super(context);
    }

    @Override
    protected int getMaxWidth() {
        return metrics.widthPixels - Math.round(2 * MARGIN_DP * metrics.density);
    }

    @Override
    protected int getMaxHeight() {
        return metrics.widthPixels;
    }

    @Override
    protected float getMaxScale() {
        return Float.MAX_VALUE;
    }
}
