package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

/**
 * Pull-to-refresh around a list: pulling the list down past its top asks the refresh listener to
 * reload.
 */
public class WaPullRecycleView extends SwipeRefreshLayout {

    public WaPullRecycleView(Context context, View listView) {
        super(context);
        addView(listView);
    }
}
