package unnamed;

import android.content.Context;

/**
 * The list row divider under the name the location list uses; see {@link ItemDivider}.
 */
public class DividerDecoration extends ItemDivider {

    public DividerDecoration(Context context) {
        super(context);
    }
}
