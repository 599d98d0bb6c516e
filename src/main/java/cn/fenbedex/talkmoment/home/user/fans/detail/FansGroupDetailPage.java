package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class FansGroupDetailPage extends FansGroupDetailView2 {
    public FansGroupDetailPage(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c, m); }
}
