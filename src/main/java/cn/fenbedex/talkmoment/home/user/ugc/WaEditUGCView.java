package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class WaEditUGCView extends android.widget.FrameLayout {
    public WaEditUGCView(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c); }
    public WaEditUGCView(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m, Object o, boolean b) { super(c); }
}
