package cn.fenbedex.talkmoment.lab.chat;

/**
 * A user row of the researcher search list, with whether they were invited.
 */
public class SearchUser {
    public int uid;
    public String nickName;
    public String avatarUrl;
    public boolean invited;
}
