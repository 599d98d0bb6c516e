package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class CommentsView extends android.widget.FrameLayout {
    public CommentsView(android.content.Context c) { super(c); }
}
