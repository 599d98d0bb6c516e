package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class MemberTitleGrantView extends android.widget.FrameLayout {
    public MemberTitleGrantView(android.content.Context c) { super(c); }
}
