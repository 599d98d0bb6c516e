package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.fenbedex.corelib.core.utils.PathUtils;

/**
 * Crops an image to the centre of a given size and rounds the chosen corners. A {@link Config}
 * width or height of 0 takes the target's size; the config is read when the image is
 * transformed, so a caller may fill in the size after it measured.
 */
public class RoundCornerTransform extends BaseBitmapTransformation {

    /** Size, radius and which corners are round (all of them by default). */
    public static class Config {
        public int width;
        public int height;
        public int cornerRadius;
        public boolean roundTopLeft = true;
        public boolean roundTopRight = true;
        public boolean roundBottomLeft = true;
        public boolean roundBottomRight = true;
    }

    protected final Config config;

    public RoundCornerTransform(Context context, Config config) {
        this.config = config;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = config.width > 0 ? config.width : outWidth;
        int height = config.height > 0 ? config.height : outHeight;
        if (width <= 0 || height <= 0) {
            width = toTransform.getWidth();
            height = toTransform.getHeight();
        }

        // Centre crop: scale the source to cover width x height, then centre it.
        float scale = Math.max(width / (float) toTransform.getWidth(), height / (float) toTransform.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - toTransform.getWidth() * scale) / 2f, (height - toTransform.getHeight() * scale) / 2f);

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Bitmap result = pool.get(width, height, getSafeConfig(toTransform));
        Canvas canvas = new Canvas(result);
        canvas.drawPath(PathUtils.createRoundRectPath(width, height, 0, 0, config.cornerRadius,
                config.roundTopLeft, config.roundTopRight, config.roundBottomRight, config.roundBottomLeft), paint);
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public String getKey() {
        return "RoundCornerTransform" + config.width + "x" + config.height + "r" + config.cornerRadius
                + (config.roundTopLeft ? 1 : 0) + (config.roundTopRight ? 1 : 0)
                + (config.roundBottomLeft ? 1 : 0) + (config.roundBottomRight ? 1 : 0);
    }
}
