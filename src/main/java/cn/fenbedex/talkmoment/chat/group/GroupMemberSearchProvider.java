package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupSearchProvider;

/**
 * Searches the members of a group by keyword, to pick people for one of its discussion rooms;
 * the same search WaFansGroupSearchProvider makes.
 */
public class GroupMemberSearchProvider extends WaFansGroupSearchProvider {

    public GroupMemberSearchProvider(String groupId, String room) {
        super(groupId);
    }
}
