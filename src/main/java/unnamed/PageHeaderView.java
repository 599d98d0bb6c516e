package unnamed;

import android.content.Context;

/**
 * The header band of the fans-group home page; see {@link BlankHeaderView}.
 */
public class PageHeaderView extends BlankHeaderView {

    public PageHeaderView(Context context) {
        super(context);
    }
}
