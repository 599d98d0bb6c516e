package cn.fenbedex.talkmoment.activity.detail;
// SKELETON
public class WaRankModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public WaRankModel() {  }
}
