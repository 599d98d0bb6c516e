package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public abstract class WaMyGroupsHorizantalRecyclerView extends cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView<FansGroupModel, Object> {
    public WaMyGroupsHorizantalRecyclerView(android.content.Context c) { super(c); }
}
