package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * The group's profile page ("圈子资料") as the group timeline opens it: the same page as
 * FansGroupDetailView2.
 */
public class FansDetailPage extends FansGroupDetailView2 {

    public FansDetailPage(Context context, FansGroupModel model) {
        super(context, model);
    }
}
