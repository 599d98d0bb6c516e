package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class FansGroupJoinDialog extends android.widget.FrameLayout {
    public FansGroupJoinDialog(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c); }
}
