package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class CareerModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public CareerModel() {  }
}
