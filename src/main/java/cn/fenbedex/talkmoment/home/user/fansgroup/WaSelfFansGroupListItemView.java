package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class WaSelfFansGroupListItemView extends cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem<FansGroupModel> {
    public WaSelfFansGroupListItemView(android.content.Context c) { super(c); }
}
