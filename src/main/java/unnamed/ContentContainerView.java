package unnamed;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scrolling content area of a page, below its header.
 */
public class ContentContainerView extends ScrollView {

    public ContentContainerView(Context context) {
        super(context);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
    }
}
