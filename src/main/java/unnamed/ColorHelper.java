package unnamed;

/**
 * Colour shades under the name WaShareUserCard uses; see {@link ColorUtils}.
 */
public class ColorHelper {

    /** color at 80 % of its brightness. */
    public static int darken(int color) {
        return ColorUtils.darken(color);
    }
}
