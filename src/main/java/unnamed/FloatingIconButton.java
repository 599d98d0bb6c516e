package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A round floating action button: a background disc, tinted with the page's highlight colour,
 * with an icon on top. Measured with UNSPECIFIED specs it takes its icon size.
 */
public class FloatingIconButton extends View {

    private int iconSize = LayoutUtil.dp(56);
    private Drawable background;
    private Drawable icon;

    public FloatingIconButton(Context context) {
        super(context);
        setClickable(true);
    }

    /** The button's side in pixels. */
    public void setIconSize(int size) {
        iconSize = size;
        requestLayout();
    }

    public void setIcons(int backgroundRes, int iconRes) {
        background = getResources().getDrawable(backgroundRes).mutate();
        icon = getResources().getDrawable(iconRes).mutate();
        invalidate();
    }

    /** Tints the background disc; null removes the tint. */
    public void setBgColorFilter(Integer color) {
        tintBackground(this, background, color);
    }

    /** Tints a button's background disc, if it has one, and redraws the button; null removes the tint. */
    static void tintBackground(View button, Drawable background, Integer color) {
        if (background == null) {
            return;
        }
        if (color == null) {
            background.clearColorFilter();
        } else {
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        button.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(iconSize, widthMeasureSpec), resolveSize(iconSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
        }
        if (icon != null) {
            int side = Math.min(w, h) / 2;
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            icon.setBounds(left, top, left + side, top + side);
            icon.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.8f : 1f);
    }
}
