package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberProvider;

/**
 * The members of a group, paged, to pick people for one of its discussion rooms (none yet when
 * the room is being created); the same list WaFansGroupMemberProvider gives.
 */
public class GroupMemberProvider extends WaFansGroupMemberProvider {

    public GroupMemberProvider(String groupId, String room) {
        super(groupId);
    }
}
