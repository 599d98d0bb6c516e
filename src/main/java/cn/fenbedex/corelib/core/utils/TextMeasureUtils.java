package cn.fenbedex.corelib.core.utils;

import android.graphics.Paint;

/**
 * Text widths and positions for views that draw or size text themselves, and the password rule.
 */
public class TextMeasureUtils {

    public static int measureWidth(Paint paint, String text) {
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    /** The width of the text drawn at the given text size in pixels. */
    public static int measureTextWidth(int textSize, String text) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return measureWidth(paint, text);
    }

    public static int getTextWidth(int textSize, String text) {
        return measureTextWidth(textSize, text);
    }

    /** The x at which the text, drawn with the paint, is centred in the width. */
    public static float getCenterX(int width, Paint paint, String text) {
        return (width - paint.measureText(text)) / 2f;
    }

    /** The baseline y at which a line drawn with the paint is centred in the height. */
    public static float getBaselineY(int height, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (height - fm.ascent - fm.descent) / 2f;
    }

    /**
     * Checks a password: 0 when it is fine, 1 when it is shorter than 8 characters, 3 when it
     * contains white space, 2 when it lacks an upper-case letter, a lower-case letter or a digit.
     */
    public static int getPasswordRule(String password) {
        if (password == null || password.length() < 8) {
            return 1;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isWhitespace(c)) {
                return 3;
            }
            upper |= c >= 'A' && c <= 'Z';
            lower |= c >= 'a' && c <= 'z';
            digit |= c >= '0' && c <= '9';
        }
        return upper && lower && digit ? 0 : 2;
    }
}
