package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class PostsListView extends android.widget.FrameLayout {
    public PostsListView(android.content.Context c) { super(c); }
}
