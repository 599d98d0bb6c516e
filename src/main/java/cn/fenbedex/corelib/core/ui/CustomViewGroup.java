package cn.fenbedex.corelib.core.ui;

import android.content.Context;

/**
 * A view group that handles its own touches and layout; see {@link BaseViewGroup}.
 */
public class CustomViewGroup extends BaseViewGroup {

    public CustomViewGroup(Context context) {
        super(context);
    }
}
