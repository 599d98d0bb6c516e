package cn.fenbedex.corelib.core.ui;

import android.content.Context;

/**
 * A view group that holds one view (e.g. a web view) at its own size; see {@link BaseViewGroup}.
 */
public class ContainerView extends BaseViewGroup {

    public ContainerView(Context context) {
        super(context);
    }
}
