package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class UgcPostPage extends android.widget.FrameLayout {
    public UgcPostPage(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m, boolean b) { super(c); }
}
