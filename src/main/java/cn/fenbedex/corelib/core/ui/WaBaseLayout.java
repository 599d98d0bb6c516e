package cn.fenbedex.corelib.core.ui;

import android.content.Context;

/**
 * Base of the app's view groups built in code; see {@link BaseViewGroup}.
 */
public class WaBaseLayout extends BaseViewGroup {

    public WaBaseLayout(Context context) {
        super(context);
    }
}
