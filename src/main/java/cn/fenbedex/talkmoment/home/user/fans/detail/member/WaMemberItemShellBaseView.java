package cn.fenbedex.talkmoment.home.user.fans.detail.member;
// SKELETON
public class WaMemberItemShellBaseView extends android.view.ViewGroup {
    public WaMemberItemShellBaseView(android.content.Context c) { super(c); }
}
