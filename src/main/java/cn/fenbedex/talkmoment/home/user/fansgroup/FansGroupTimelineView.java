package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * A group's timeline page, which the header asks to re-check the user's membership after a join.
 */
public interface FansGroupTimelineView {
    void refreshMembership(String groupId);
}
