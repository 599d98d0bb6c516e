package unnamed;

import android.animation.ArgbEvaluator;

/**
 * Blends two ARGB colours channel by channel for colour animations; it is Android's
 * {@link ArgbEvaluator}.
 */
public class ColorEvaluator extends ArgbEvaluator {
}
