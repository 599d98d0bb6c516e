package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class AuditListView extends android.widget.FrameLayout {
    public AuditListView(android.content.Context c, String g) { super(c); }
}
