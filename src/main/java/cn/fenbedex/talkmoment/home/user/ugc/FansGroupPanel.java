package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class FansGroupPanel extends android.widget.FrameLayout {
    public FansGroupPanel(android.content.Context c, boolean b, Object s, cn.fenbedex.corelib.core.ResultCallback<cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel> cb) { super(c); }
}
