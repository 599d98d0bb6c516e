package cn.fenbedex.talkmoment.home.user.fansgroup.forward;
// SKELETON
public class WaForwardGroupModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public WaForwardGroupModel() {  }
}
