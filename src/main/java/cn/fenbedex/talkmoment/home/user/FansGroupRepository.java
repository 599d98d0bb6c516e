package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class FansGroupRepository {
    public FansGroupRepository() {  }
}
