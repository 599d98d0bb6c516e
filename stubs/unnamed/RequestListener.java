// Stand-in for Glide's RequestListener in its older form, under the app's name (outside image
// library); the same thing as ImageRequestListener, with the failure reported to onException.
package unnamed;

import android.support.annotation.Nullable;

public interface RequestListener<R> extends ImageRequestListener<R> {

    boolean onException(@Nullable GlideException e, Object model, Target<R> target, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(@Nullable LoadException e, Object model, Target<R> target, boolean isFirstResource) {
        return onException(e, model, target, isFirstResource);
    }
}
