package cn.fenbedex.talkmoment.activity.detail;
// SKELETON
public class DetailTitleBar extends android.widget.FrameLayout {
    public DetailTitleBar(android.content.Context c) { super(c); }
}
