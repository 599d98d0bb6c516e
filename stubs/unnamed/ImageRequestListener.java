// Stand-in for Glide 4's RequestListener under the app's name (outside image library): told of a
// request's result before its target. Returning true keeps the target from being told.
//
// Callers implement it in two forms (LoadException/Target and LoadError/ImageTarget), and the other
// listener names (RequestListener, ImageLoadListener, LoadListener) are this type with their own
// method forms. The loader calls the LoadError/ImageTarget form; each form hands on to the next
// until it reaches the one the caller wrote.
package unnamed;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;

public interface ImageRequestListener<R> {

    default boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<R> target, boolean isFirstResource) {
        return onLoadFailed((LoadException) e, model, (Target<R>) target, isFirstResource);
    }

    default boolean onResourceReady(R resource, Object model, ImageTarget<R> target, DataSource dataSource, boolean isFirstResource) {
        return onResourceReady(resource, model, (Target<R>) target, dataSource, isFirstResource);
    }

    default boolean onLoadFailed(@Nullable LoadException e, Object model, Target<R> target, boolean isFirstResource) {
        return false;
    }

    default boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
