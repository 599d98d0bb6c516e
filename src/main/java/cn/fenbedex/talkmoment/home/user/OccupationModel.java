package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class OccupationModel extends CareerModel {
    public OccupationModel() {  }
}
