package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The app's plain filled button: white text on an orange pill, at least 120dp x 40dp, dimmed
 * while pressed.
 */
public class CustomButton extends TextView {

    public CustomButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(16);
        setTextColor(0xFFFFFFFF);
        setMinWidth(LayoutUtil.dp(120));
        setMinHeight(LayoutUtil.dp(40));
        int padding = LayoutUtil.dp(16);
        setPadding(padding, 0, padding, 0);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFF7A00);
        background.setCornerRadius(LayoutUtil.dp(20));
        setBackgroundDrawable(background);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.7f : 1f);
    }
}
