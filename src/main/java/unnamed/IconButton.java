package unnamed;

import android.content.Context;
import android.widget.ImageView;

/**
 * A tappable icon. The icon is drawn centred and, after {@link #setIconSize(int)}, at that size
 * in dp whatever the button's size, so a small icon keeps a large touch area. It dims while
 * pressed.
 */
public class IconButton extends ImageView {

    private int iconSize;

    public IconButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
    }

    /** The icon's side in dp; 0 lets the icon fill the button. */
    public void setIconSize(int sizeDp) {
        iconSize = LayoutUtil.dp(sizeDp);
        if (iconSize > 0) {
            applyIconPadding(getWidth(), getHeight());
        } else {
            setPadding(0, 0, 0, 0);
        }
        requestLayout();
    }

    /** Tints the icon in the given colour. */
    public void setFilterColor(int color) {
        setColorFilter(color);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (iconSize > 0) {
            applyIconPadding(w, h);
        }
    }

    private void applyIconPadding(int w, int h) {
        int padX = Math.max(0, (w - iconSize) / 2);
        int padY = Math.max(0, (h - iconSize) / 2);
        setPadding(padX, padY, padX, padY);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setImageAlpha(isPressed() ? 128 : 255);
    }
}
