package cn.fenbedex.talkmoment.topic.rank;
// SKELETON
public class TopicRankItem {
    public TopicRankItem() {  }
}
