package cn.fenbedex.talkmoment.home.user.fansgroup;
// SKELETON
public class GroupListAdapter {
    public GroupListAdapter() {  }
}
