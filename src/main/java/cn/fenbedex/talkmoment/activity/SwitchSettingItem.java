package cn.fenbedex.talkmoment.activity;
// SKELETON
public class SwitchSettingItem extends android.widget.FrameLayout {
    public SwitchSettingItem(android.content.Context c) { super(c); }
}
