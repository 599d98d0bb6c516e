package unnamed;

import android.util.TypedValue;

/**
 * Screen helpers: the {@link LayoutUtil} sizes plus the text size of input fields.
 */
public class ScreenUtil extends LayoutUtil {

    private static final float INPUT_FONT_SP = 16f;

    /** The input text size in pixels (16sp, so it follows the user's font scale). */
    public static float getFontSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, INPUT_FONT_SP,
                resources().getDisplayMetrics());
    }
}
