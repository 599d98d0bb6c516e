package cn.fenbedex.talkmoment.home.user.profile;
// SKELETON
public class ProfileLauncher {
    public ProfileLauncher() {  }
}
