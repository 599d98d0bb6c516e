package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * The group's content sources as the group menu opens them ("外部内容源管理").
 */
public class ExternalSourceManageView extends WaFansGroupSourceManageView {

    public ExternalSourceManageView(Context context, FansGroupModel groupModel) {
        super(context, groupModel);
        titleBar.setTitle("外部内容源管理");
    }
}
