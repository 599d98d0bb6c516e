package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class WaImagesFlowCard extends cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem<Object> {
    public WaImagesFlowCard(android.content.Context c, Object a) { super(c); }
}
