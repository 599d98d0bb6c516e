package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class WaFansGroupSourceManageView extends android.widget.FrameLayout {
    public WaFansGroupSourceManageView(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c); }
}
