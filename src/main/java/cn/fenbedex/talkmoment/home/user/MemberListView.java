package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class MemberListView extends android.widget.FrameLayout {
    public MemberListView(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m) { super(c); }
}
