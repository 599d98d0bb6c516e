package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class WaTodoListView extends android.widget.FrameLayout {
    public WaTodoListView(android.content.Context c) { super(c); }
}
