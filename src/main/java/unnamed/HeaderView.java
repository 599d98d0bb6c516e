package unnamed;

import android.content.Context;

/**
 * The header band at the top of the recommendation pages and chat panels, over which the status
 * bar and title are drawn; see {@link BlankHeaderView}.
 */
public class HeaderView extends BlankHeaderView {

    public HeaderView(Context context) {
        super(context);
    }
}
