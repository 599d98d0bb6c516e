package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class UserInfoView extends android.widget.FrameLayout {
    public UserInfoView(android.content.Context c, boolean b) { super(c); }
}
