package cn.fenbedex.talkmoment.home.user.fans.detail.member;
// SKELETON
public class WaFansGroupMemberTitleItemView extends android.widget.FrameLayout {
    public WaFansGroupMemberTitleItemView(android.content.Context c) { super(c); }
}
