package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round button with a word on it, on a background disc tinted with the page's highlight
 * colour. Measured with UNSPECIFIED specs it is 56dp across.
 */
public class IconTextButton extends TextView {

    private Drawable background;

    public IconTextButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTextColor(0xFFFFFFFF);
        setMinWidth(LayoutUtil.dp(56));
        setMinHeight(LayoutUtil.dp(56));
        setClickable(true);
    }

    public void setIcons(int backgroundRes) {
        background = getResources().getDrawable(backgroundRes).mutate();
        setBackgroundDrawable(background);
    }

    /** Tints the background disc; null removes the tint. */
    public void setBgColorFilter(Integer color) {
        FloatingIconButton.tintBackground(this, background, color);
    }
}
