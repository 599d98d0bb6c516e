/*
 * A DataProvider specialised to FriendEntry, adding no behaviour of its own.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import unnamed.DataProvider;

public class FriendProvider extends DataProvider<FriendEntry> {

}
