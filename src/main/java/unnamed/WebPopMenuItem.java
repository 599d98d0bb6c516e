package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One row of a {@link WebPopMenu}: its title, and the id the menu reports when it is tapped.
 */
public class WebPopMenuItem extends TextView {

    public WebPopMenuItem(Context context) {
        super(context);
        setTextSize(15);
        setTextColor(0xFF424242);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinWidth(LayoutUtil.dp(120));
        setMinHeight(LayoutUtil.dp(44));
        int padding = LayoutUtil.dp(16);
        setPadding(padding, 0, padding, 0);
    }

    public void setTitle(int resId) {
        setText(resId);
    }
}
