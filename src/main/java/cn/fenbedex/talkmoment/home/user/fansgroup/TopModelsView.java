package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class TopModelsView extends android.widget.FrameLayout {
    public TopModelsView(android.content.Context c, cn.fenbedex.talkmoment.group.GroupListBridge b, boolean a, FansGroupModel m) { super(c); }
}
