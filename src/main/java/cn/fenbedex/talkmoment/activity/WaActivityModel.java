package cn.fenbedex.talkmoment.activity;
// SKELETON
public class WaActivityModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public WaActivityModel() {  }
}
