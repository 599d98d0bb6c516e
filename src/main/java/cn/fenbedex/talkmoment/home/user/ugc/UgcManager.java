package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class UgcManager {
    public UgcManager() {  }
}
