/*
 * Callback interface for animator updates, a loaded image view, and a state-and-type result.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.widget.ImageView;

public interface AnimationCallback {
    void onAnimate(ValueAnimator animation);
    void onImageLoaded(final ImageView imageView);
    void onResult(int state, String type);
}
