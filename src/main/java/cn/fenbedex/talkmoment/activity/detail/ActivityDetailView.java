package cn.fenbedex.talkmoment.activity.detail;
// SKELETON
public class ActivityDetailView extends android.widget.FrameLayout {
    public ActivityDetailView(android.content.Context c, cn.fenbedex.talkmoment.activity.WaActivityModel m) { super(c); }
}
