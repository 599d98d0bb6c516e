package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class GroupListView extends android.widget.FrameLayout {
    public GroupListView(android.content.Context c, String g) { super(c); }
}
