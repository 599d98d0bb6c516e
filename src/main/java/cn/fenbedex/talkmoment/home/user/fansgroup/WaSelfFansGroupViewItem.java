package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class WaSelfFansGroupViewItem extends cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem<FansGroupModel> {
    public WaSelfFansGroupViewItem(android.content.Context c) { super(c); }
    public WaSelfFansGroupViewItem(android.content.Context c, boolean b) { super(c); }
}
