package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class FansDetailBaseView extends android.view.ViewGroup {
    public FansDetailBaseView(android.content.Context c, boolean b) { super(c); }
}
