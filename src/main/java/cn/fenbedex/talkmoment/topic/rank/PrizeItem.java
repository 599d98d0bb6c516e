package cn.fenbedex.talkmoment.topic.rank;
// SKELETON
public class PrizeItem extends RankItem {
    public PrizeItem() {  }
}
