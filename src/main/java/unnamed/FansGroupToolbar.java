package unnamed;

import android.content.Context;

/**
 * The group page's top bar; see {@link FansGroupActionBar}, which the home screen finds it as.
 */
public class FansGroupToolbar extends FansGroupActionBar {

    public FansGroupToolbar(Context context) {
        super(context);
    }
}
