package cn.fenbedex.talkmoment.topic.rank;
// SKELETON
public interface RankClickListener {
}
