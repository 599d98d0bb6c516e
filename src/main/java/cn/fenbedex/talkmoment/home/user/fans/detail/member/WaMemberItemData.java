package cn.fenbedex.talkmoment.home.user.fans.detail.member;

public class WaMemberItemData {
    public String avatar;
    public int userId;
    public String nickName;
    public int type;    // 1: free slot, 2: no free slot
    /**
     * Set on the cell placed at index 0.
     */
    public boolean first;
}
