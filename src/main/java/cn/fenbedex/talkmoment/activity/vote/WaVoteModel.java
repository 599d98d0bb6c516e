package cn.fenbedex.talkmoment.activity.vote;
// SKELETON
public class WaVoteModel extends cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel {
    public WaVoteModel() {  }
}
