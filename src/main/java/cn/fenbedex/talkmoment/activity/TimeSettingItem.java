package cn.fenbedex.talkmoment.activity;
// SKELETON
public class TimeSettingItem extends android.widget.FrameLayout {
    public TimeSettingItem(android.content.Context c) { super(c); }
}
