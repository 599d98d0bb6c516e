package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.View;

/**
 * Base of the app's views that measure and draw themselves.
 */
public class WaBaseView extends View {

    public WaBaseView(Context context) {
        super(context);
    }
}
