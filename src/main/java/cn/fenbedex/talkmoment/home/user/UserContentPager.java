package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class UserContentPager extends android.support.v4.view.ViewPager {
    public UserContentPager(android.content.Context c) { super(c); }
}
