package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * The group's profile page ("圈子资料") as the home screen's member page extends it: the same page
 * as FansGroupDetailView2.
 */
public class FansGroupDetailPage extends FansGroupDetailView2 {

    public FansGroupDetailPage(Context context, FansGroupModel model) {
        super(context, model);
    }
}
