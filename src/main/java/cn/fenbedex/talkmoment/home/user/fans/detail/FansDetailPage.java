package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class FansDetailPage extends FansGroupDetailView2 {
    public FansDetailPage(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c, m); }
}
