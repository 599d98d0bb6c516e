/*
 * Reuses the OverScroller setup for API 14 and up but replaces advance with a single plain
 * computeScrollOffset call.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class ScrollerCompatIcs extends ScrollerCompatGingerbread {

    public ScrollerCompatIcs(Context context) {
        super(context);
    }

    @Override public boolean advance() {
        // Skips the extra flush step that the parent class performs when its flag is set.
        return scroller.computeScrollOffset();
    }
}
