package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * Read by bindConfig. currentIndex picks the tab shown first and defaults to 0; needReload makes
 * the header fetch the group again.
 */
public class FansGroupConfig {
    public int currentIndex = 0;
    public boolean needReload = false;
}
