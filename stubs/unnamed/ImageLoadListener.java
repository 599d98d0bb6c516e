// Stand-in for Glide 4's RequestListener under another of the app's names (outside image library);
// the same thing as ImageRequestListener, with the failure typed ImageLoadException.
package unnamed;

import android.support.annotation.Nullable;

public interface ImageLoadListener<R> extends ImageRequestListener<R> {

    boolean onLoadFailed(@Nullable ImageLoadException e, Object model, ImageTarget<R> target, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<R> target, boolean isFirstResource) {
        return onLoadFailed((ImageLoadException) e, model, target, isFirstResource);
    }
}
