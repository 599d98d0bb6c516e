package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class LikesListView extends android.widget.FrameLayout {
    public LikesListView(android.content.Context c, int uid) { super(c); }
}
