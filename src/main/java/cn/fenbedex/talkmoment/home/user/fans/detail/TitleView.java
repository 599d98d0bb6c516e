package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class TitleView extends android.widget.FrameLayout {
    public TitleView(android.content.Context c) { super(c); }
}
