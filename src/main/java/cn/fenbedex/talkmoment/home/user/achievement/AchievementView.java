package cn.fenbedex.talkmoment.home.user.achievement;
// SKELETON
public class AchievementView extends android.widget.FrameLayout {
    public AchievementView(android.content.Context c) { super(c); }
}
