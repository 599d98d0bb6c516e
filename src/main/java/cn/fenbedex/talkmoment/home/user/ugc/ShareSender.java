package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class ShareSender {
    public ShareSender() {  }
}
