package cn.fenbedex.talkmoment.topic.rank;
// SKELETON
public class RankItem {
    public RankItem() {  }
}
