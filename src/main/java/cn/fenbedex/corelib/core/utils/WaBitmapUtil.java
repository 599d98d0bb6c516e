package cn.fenbedex.corelib.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: encoding to and from bytes, snapshots of views, cover crops, rounded icons and
 * the average colour.
 */
public class WaBitmapUtil {

    /** The bitmap as JPEG bytes, or null for no bitmap. */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Draws the view into a new bitmap of its size. A view that has not been laid out yet is
     * first laid out at the screen's width and its own height.
     */
    public static Bitmap getSnapBitmap(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the view as it stands into a width x height bitmap (config null: ARGB_8888). */
    public static Bitmap getViewScreenShot(View view, Bitmap.Config config, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap scaled to cover width x height and cropped to it around its centre. */
    public static Bitmap getSuitCoverBitmap(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * A size x size icon of the bitmap with corners rounded by the radius, inset by padding on
     * every side (a radius of half the size gives a circle).
     */
    public static Bitmap createRoundCornerIcon(Bitmap source, int size, int radius, int padding) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int inner = size - 2 * padding;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale((float) inner / source.getWidth(), (float) inner / source.getHeight());
        matrix.postTranslate(padding, padding);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(padding, padding, padding + inner, padding + inner), radius, radius, paint);
        return result;
    }

    /** The mean of the bitmap's pixels, opaque (taken over a 32 x 32 scaled copy). */
    public static int getAvgColor(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
        int[] pixels = new int[32 * 32];
        small.getPixels(pixels, 0, 32, 0, 0, 32, 32);
        if (small != bitmap) {
            small.recycle();
        }
        long r = 0;
        long g = 0;
        long b = 0;
        for (int pixel : pixels) {
            r += Color.red(pixel);
            g += Color.green(pixel);
            b += Color.blue(pixel);
        }
        return Color.rgb((int) (r / pixels.length), (int) (g / pixels.length), (int) (b / pixels.length));
    }
}
