package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class FansGroupInfoView extends android.view.ViewGroup {
    public FansGroupInfoView(android.content.Context c) { super(c); }
}
