package cn.fenbedex.talkmoment.home.user.profile;
// SKELETON
public class WaPointLevelModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public WaPointLevelModel() {  }
}
