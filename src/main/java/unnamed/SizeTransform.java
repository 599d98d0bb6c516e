package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scales a chat image to the size its {@link BitmapCalculator} gives for the image's own size.
 * The image covers that box from its top, so a long image shows its upper part.
 */
public class SizeTransform extends BaseBitmapTransformation {

    private final BitmapCalculator calculator;

    public SizeTransform(Context context, BitmapCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        BitmapCalculator.TransformParam size = calculator.calculate(toTransform.getWidth(), toTransform.getHeight());
        int width = size.getWidth();
        int height = size.getHeight();
        if (width <= 0 || height <= 0 || (width == toTransform.getWidth() && height == toTransform.getHeight())) {
            return toTransform;
        }

        float scale = Math.max(width / (float) toTransform.getWidth(), height / (float) toTransform.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - toTransform.getWidth() * scale) / 2f, 0);

        Bitmap result = pool.get(width, height, getSafeConfig(toTransform));
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public String getKey() {
        return getClass().getSimpleName() + calculator.hashCode();
    }
}
