package cn.fenbedex.talkmoment.topic.rank;

/**
 * A prize as the lottery wheel shows it: a RankItem with its text, colour and sharing look.
 */
public class PrizeItem extends RankItem {
    public String description;
    public String color;
    public String shareIcon;
    public String shareName;
}
