package cn.fenbedex.talkmoment.lab.chat;
// SKELETON
public class SearchUser {
    public SearchUser() {  }
}
