package cn.fenbedex.corelib.core.ui;

import android.content.Context;

/**
 * The content view of an activity: its layers (pages, overlays) each fill it, later ones on top.
 * When the window draws under a translucent status bar the layers take the whole screen;
 * otherwise the layout keeps clear of the system bars.
 */
public class BaseRootLayout extends BaseViewGroup {

    public BaseRootLayout(Context context, boolean translucent) {
        super(context);
        setFitsSystemWindows(!translucent);
    }
}
