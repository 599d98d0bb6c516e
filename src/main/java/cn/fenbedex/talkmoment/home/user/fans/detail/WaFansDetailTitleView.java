package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.widget.TextView;

/**
 * Bold section title of the group profile page, such as "管理员".
 */
public class WaFansDetailTitleView extends TextView {

    public WaFansDetailTitleView(Context context) {
        super(context);
        setTextSize(16);
        setTextColor(0xff424242);
        setSingleLine();
        getPaint().setFakeBoldText(true);
    }
}
