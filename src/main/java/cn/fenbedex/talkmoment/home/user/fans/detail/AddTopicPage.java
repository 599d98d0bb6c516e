package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class AddTopicPage extends android.widget.FrameLayout {
    public AddTopicPage(android.content.Context c, cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel m, Object t) { super(c); }
}
