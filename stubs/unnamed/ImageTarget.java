// Stand-in for Glide 4's SimpleTarget under the app's name (outside image library): a target the
// caller implements; its resource type (File, Bitmap or Drawable) is what the request delivers.
package unnamed;

import android.graphics.drawable.Drawable;

public abstract class ImageTarget<R> implements Target<R> {

    /** A plain target ignores failures unless it overrides this. */
    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
