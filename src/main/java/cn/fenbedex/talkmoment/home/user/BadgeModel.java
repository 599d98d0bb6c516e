package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class BadgeModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public BadgeModel() {  }
}
