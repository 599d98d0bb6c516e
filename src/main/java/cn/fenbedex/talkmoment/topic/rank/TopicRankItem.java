package cn.fenbedex.talkmoment.topic.rank;

import java.util.ArrayList;

/**
 * A topic tag of a group and its rank list: the topic, its attention score and the ranked groups.
 */
public class TopicRankItem {
    public int id;
    public String text;
    public String display;
    public String subroot;
    public String title;
    public int size;
    public int score;
    public int rank;
    public int followCount;
    public ArrayList<Object> items;
    public ArrayList<TopicGroupModel> groups;
}
