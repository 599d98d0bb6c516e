package cn.fenbedex.corelib.core.utils;

import android.graphics.Color;

/**
 * Colours derived from a background colour so that what is drawn on it stays readable: text,
 * secondary text and divider colours, dark or light by the background's brightness.
 */
public class ColorUtils {

    private static final int DARK_TEXT = 0xFF333333;
    private static final int LIGHT_TEXT = 0xFFFFFFFF;

    /** True when the colour's perceived brightness is below the middle. */
    public static boolean isDark(int color) {
        return brightness(color) < 128;
    }

    /** The colour's perceived brightness, 0 (black) to 255 (white). */
    private static int brightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** The grey of the same brightness, opaque. */
    public static int toGrayLevel(int color) {
        int gray = brightness(color);
        return Color.rgb(gray, gray, gray);
    }

    /** The text colour for the background: white on dark, dark grey on light. */
    public static int textColor(int background) {
        return isDark(background) ? LIGHT_TEXT : DARK_TEXT;
    }

    public static int getTextColorFor(int background) {
        return textColor(background);
    }

    public static int getColor(int background) {
        return textColor(background);
    }

    /** The secondary text colour for the background: the text colour at 60% opacity. */
    public static int subTextColor(int background) {
        return withAlpha(textColor(background), 0x99);
    }

    public static int getSubTextColorFor(int background) {
        return subTextColor(background);
    }

    /** A faint line colour for the background: the text colour at 10% opacity. */
    public static int dividerColor(int background) {
        return withAlpha(textColor(background), 0x1a);
    }

    /** The colour an unselected label takes: the text colour at 60% of its opacity. */
    public static int toInactiveColor(int textColor) {
        return withAlpha(textColor, Color.alpha(textColor) * 0x99 / 0xff);
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
