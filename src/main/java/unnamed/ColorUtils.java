package unnamed;

import android.graphics.Color;

/**
 * The core library's colour helpers, with the shades used for gradients: a colour moved part of
 * the way towards white or black, its alpha kept.
 */
public class ColorUtils extends cn.fenbedex.corelib.core.utils.ColorUtils {

    /** How far lighten and darken move a colour. */
    private static final float SHADE = 0.2f;

    public static int lighten(int color) {
        return blend(color, Color.WHITE, SHADE);
    }

    static int darken(int color) {
        return blend(color, Color.BLACK, SHADE);
    }

    /** color moved fraction (0..1) of the way towards target. */
    private static int blend(int color, int target, float fraction) {
        int r = Math.round(Color.red(color) + (Color.red(target) - Color.red(color)) * fraction);
        int g = Math.round(Color.green(color) + (Color.green(target) - Color.green(color)) * fraction);
        int b = Math.round(Color.blue(color) + (Color.blue(target) - Color.blue(color)) * fraction);
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
