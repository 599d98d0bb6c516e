package cn.fenbedex.talkmoment.home.user.fans.detail.member;
// SKELETON
public class WaMemberGridLayout extends android.view.ViewGroup {
    public WaMemberGridLayout(android.content.Context c, Object l) { super(c); }
}
