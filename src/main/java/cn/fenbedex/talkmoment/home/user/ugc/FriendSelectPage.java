package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class FriendSelectPage extends android.widget.FrameLayout {
    public FriendSelectPage(android.content.Context c) { super(c); }
}
