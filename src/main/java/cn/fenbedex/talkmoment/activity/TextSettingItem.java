package cn.fenbedex.talkmoment.activity;
// SKELETON
public class TextSettingItem extends android.widget.FrameLayout {
    public TextSettingItem(android.content.Context c) { super(c); }
}
