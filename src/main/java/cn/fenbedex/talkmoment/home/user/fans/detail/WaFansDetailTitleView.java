package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class WaFansDetailTitleView extends android.widget.FrameLayout {
    public WaFansDetailTitleView(android.content.Context c) { super(c); }
}
