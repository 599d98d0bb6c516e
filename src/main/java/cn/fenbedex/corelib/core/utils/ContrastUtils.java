package cn.fenbedex.corelib.core.utils;

/**
 * The text colour that contrasts with a background; see {@link ColorUtils#textColor}.
 */
public class ContrastUtils {

    public static int getTextColor(int background) {
        return ColorUtils.textColor(background);
    }
}
