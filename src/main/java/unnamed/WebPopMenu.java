package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import cn.fenbedex.corelib.core.ui.PopMenu;

/**
 * The web page's pop-up menu: a white rounded card holding {@link WebPopMenuItem} rows.
 */
public class WebPopMenu extends PopMenu {

    public WebPopMenu(Context context) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(LayoutUtil.dp(4));
        setBackgroundDrawable(background);
        setElevation(LayoutUtil.dp(4));
        int padding = LayoutUtil.dp(4);
        setPadding(0, padding, 0, padding);
    }
}
