// Stand-in for Glide 4's Target under the app's name (outside image library): what a request
// delivers its resource to.
package unnamed;

import android.graphics.drawable.Drawable;

public interface Target<R> {

    void onResourceReady(R resource, Transition<? super R> transition);

    /** Called with the request's error drawable (or placeholder) when the load fails. */
    void onLoadFailed(Drawable errorDrawable);
}
