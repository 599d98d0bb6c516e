package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.AppPrefs;

import unnamed.UserManager;

/**
 * A state the user is in within a room (typing, reading an image, liking, entering or leaving)
 * as the socket reports it: its type and extra text, from the current user.
 */
public class ChatEvent {

    public String type;
    public String extra;
    public String userName;
    public int userId;
    public String channel;

    public static ChatEvent create(String type, String extra) {
        ChatEvent event = new ChatEvent();
        event.type = type;
        event.extra = extra;
        event.userId = UserManager.getInstance().getUserId();
        event.userName = "userbot_" + event.userId;
        event.channel = AppPrefs.appVersionName;
        return event;
    }
}
