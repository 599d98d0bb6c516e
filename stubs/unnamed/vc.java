// Stand-in for Glide 4's RequestListener under its obfuscated name (outside image library); the same
// thing as ImageRequestListener, with both callbacks named a.
package unnamed;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;

public interface vc<R> extends ImageRequestListener<R> {

    boolean a(@Nullable pk e, Object model, vp<R> target, boolean isFirstResource);

    boolean a(R resource, Object model, vp<R> target, DataSource dataSource, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(@Nullable LoadError e, Object model, ImageTarget<R> target, boolean isFirstResource) {
        return a((pk) e, model, (vp<R>) target, isFirstResource);
    }

    @Override
    default boolean onResourceReady(R resource, Object model, ImageTarget<R> target, DataSource dataSource, boolean isFirstResource) {
        return a(resource, model, (vp<R>) target, dataSource, isFirstResource);
    }
}
