/*
 * Holds one chat bot's profile as loaded for a room: its names, avatar, likes, tags, room and
 * mute/like flags. Extending Observable lets ChatRoomManager attach observers to each bot; the
 * setters here only store values.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import java.util.Observable;

public class ChatBot extends Observable {

    private String name;
    private String nickname;
    private String avatar;
    private int likes;
    private String[] tags;
    private String roomName;
    private boolean mute;
    private boolean like;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setTags(String[] arr) {
        tags = arr;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    @Override
    public String toString() {
        return name + ", " + roomName + ", " + mute + ", " + like;
    }
}
