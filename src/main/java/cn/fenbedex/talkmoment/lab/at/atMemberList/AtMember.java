package cn.fenbedex.talkmoment.lab.at.atMemberList;

/**
 * A room member offered in the @ list.
 */
public class AtMember {
    public int uid;
    public String name;
    public String avatarUrl;
}
