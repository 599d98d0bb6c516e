package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class FansGroupStatus {
    public FansGroupStatus() {  }
}
