// Stand-in for the QQ open SDK's title bar view (com.tencent.open.yyb.TitleBar): a plain bar the
// app measures and lays out like any view.
package com.tencent.open.yyb;

import android.content.Context;
import android.widget.RelativeLayout;

public class TitleBar extends RelativeLayout {
    public TitleBar(Context context) {
        super(context);
    }
}
