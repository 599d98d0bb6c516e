package cn.fenbedex.talkmoment.home.user.fans.detail;
// SKELETON
public class TopicTagItemView extends android.widget.FrameLayout {
    public TopicTagItemView(android.content.Context c, Object i, boolean b) { super(c); }
}
