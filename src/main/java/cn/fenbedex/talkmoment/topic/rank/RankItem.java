package cn.fenbedex.talkmoment.topic.rank;

/**
 * A prize of the lottery: its kind and order, name and icons, and how many of its chips the user
 * owns of those a full prize requires.
 */
public class RankItem {
    public int uid;
    public String type;
    public int order;
    public String name;
    public String icon;
    public String chipIcon;
    public int owned;
    public int required;
}
