package cn.fenbedex.corelib.core.ui;

import android.content.Context;

/**
 * The container of web content inside a card; see {@link BaseViewGroup}.
 */
public class WebContainerLayout extends BaseViewGroup {

    public WebContainerLayout(Context context) {
        super(context);
    }
}
