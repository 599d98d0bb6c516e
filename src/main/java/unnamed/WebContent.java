package unnamed;

import android.content.Context;

import cn.fenbedex.corelib.core.ui.WebContainerLayout;

/**
 * The web content a full web view card shows: a container of web views.
 */
public class WebContent extends WebContainerLayout {

    public WebContent(Context context) {
        super(context);
    }
}
