package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The line of text telling that a list has nothing to show.
 */
public class EmptyView extends TextView {

    public EmptyView(Context context) {
        super(context);
        setTextSize(14);
        setTextColor(0xFF999999);
        setGravity(Gravity.CENTER);
        setText("空空如也~");
    }
}
