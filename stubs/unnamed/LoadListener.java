// Stand-in for Glide 4's RequestListener under another of the app's names (outside image library);
// the same thing as ImageRequestListener, with the target typed LoadTarget.
package unnamed;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;

public interface LoadListener<R> extends ImageRequestListener<R> {

    boolean onLoadFailed(@Nullable LoadException e, Object model, LoadTarget<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, LoadTarget<R> target, DataSource dataSource, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<R> target, boolean isFirstResource) {
        return onLoadFailed((LoadException) e, model, (LoadTarget<R>) target, isFirstResource);
    }

    @Override
    default boolean onResourceReady(R resource, Object model, ImageTarget<R> target, DataSource dataSource, boolean isFirstResource) {
        return onResourceReady(resource, model, (LoadTarget<R>) target, dataSource, isFirstResource);
    }
}
