package cn.fenbedex.talkmoment.lab.at.atMemberList;
// SKELETON
public class AtMember {
    public AtMember() {  }
}
