package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The small text button of a list row: centred text with side padding, dimmed while pressed.
 */
public class ActionTextView extends TextView {

    public ActionTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = LayoutUtil.dp(12);
        setPadding(padding, 0, padding, 0);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
