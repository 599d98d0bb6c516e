package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class ExternalSourceManageView extends android.widget.FrameLayout {
    public ExternalSourceManageView(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c); }
}
