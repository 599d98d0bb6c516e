package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class ProfileEditView extends android.widget.FrameLayout {
    public ProfileEditView(android.content.Context c) { super(c); }
}
