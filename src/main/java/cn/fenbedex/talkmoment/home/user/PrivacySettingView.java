package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class PrivacySettingView extends android.widget.FrameLayout {
    public PrivacySettingView(android.content.Context c) { super(c); }
}
