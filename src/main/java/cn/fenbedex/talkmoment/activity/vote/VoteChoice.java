package cn.fenbedex.talkmoment.activity.vote;
// SKELETON
public class VoteChoice {
    public VoteChoice() {  }
}
