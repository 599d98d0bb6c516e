package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;

/**
 * Section title of the member-title strip: the profile page's section title.
 */
public class TitleView extends WaFansDetailTitleView {

    public TitleView(Context context) {
        super(context);
    }
}
