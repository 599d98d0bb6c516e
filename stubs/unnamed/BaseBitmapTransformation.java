// Stand-in for Glide 4's BitmapTransformation under the app's name (outside image library): the base
// of the app's own bitmap transformations (CircleTransform, RoundTransform …). A subclass implements
// transform(BitmapPool, …) and getKey(); the key must differ whenever the output would.
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

public abstract class BaseBitmapTransformation implements Transformation<Bitmap> {

    @Override
    public Bitmap transform(Context context, Bitmap resource, int outWidth, int outHeight) {
        return transform(ImageLoader.get(context).bitmapPool, resource, outWidth, outHeight);
    }

    /**
     * Returns the transformed bitmap, or toTransform itself. toTransform belongs to the loader: put
     * only bitmaps taken from the pool here back into it.
     */
    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);

    /** The bitmap's config, or ARGB_8888 where it has none. */
    protected static Bitmap.Config getSafeConfig(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
