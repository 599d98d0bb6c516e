package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class ScoreInfo {
    public ScoreInfo() {  }
}
