package cn.fenbedex.talkmoment.topic.rank;

public class TopicGroupModel {

    int id;
    String groupId;
    String name;
    String description;
    String avatarUrl;
    int postCount;
    int replyCount;
    int joinCount;
    int rank;
    int fansCount;
    int score;
    int size;

    /**
     * Joins weigh 5, replies 3 and posts 1. For example, 10, 4 and 7 give 69.
     */
    public int calculateHeat() {
        return joinCount * 5 + replyCount * 3 + postCount;
    }

    /**
     * The group's score on the topic's rank list, which gifts raise or lower.
     */
    public int getHeat() {
        return score;
    }
}
