package unnamed;

import android.content.Context;

/**
 * Tells from a page's size changes whether the soft keyboard is up: with the window resized for
 * the keyboard, the page's height shrinks by at least {@link #MIN_KEYBOARD_DP} at the same width
 * when it opens, and grows back when it closes. Pages pass on their onSizeChanged.
 */
public class KeyboardHeightHelper {

    private static final int MIN_KEYBOARD_DP = 100;

    private final int threshold;
    private boolean keyboardShown;
    private boolean changed;

    public KeyboardHeightHelper(Context context) {
        threshold = LayoutUtil.dp(MIN_KEYBOARD_DP);
    }

    /** Takes the page's new and old size. */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean wasShown = keyboardShown;
        if (oldw == w && oldh > 0) {
            if (oldh - h >= threshold) {
                keyboardShown = true;
            } else if (h - oldh >= threshold) {
                keyboardShown = false;
            }
        }
        changed = wasShown != keyboardShown;
    }

    public void update(int w, int h, int oldw, int oldh) { onSizeChanged(w, h, oldw, oldh); }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public boolean isKeyboardVisible() { return isKeyboardShown(); }

    /** Whether the last size change opened or closed the keyboard. */
    public boolean hasChanged() {
        return changed;
    }
}
