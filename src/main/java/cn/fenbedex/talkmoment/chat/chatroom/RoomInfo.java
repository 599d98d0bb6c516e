/*
 * Holds a chat room's id and display name, numbers the room's messages, and tells an optional
 * callback when the subtitle changes.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

public class RoomInfo {
    public interface Callback {
        void onSubtitleChanged();
    }

    private String id;
    private String name;
    private String subtitle;
    private Callback callback;
    private int messageCount;

    public RoomInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The id the room's next message takes: "1", "2", ... */
    public String nextMessageId() {
        // The pre-increment makes the first call return "1"; the count lives in this object, so a
        // new RoomInfo starts again at 1.
        return String.valueOf(++messageCount);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;

        // The subtitle is stored even when no callback is set.
        if (callback == null) return;

        callback.onSubtitleChanged();
    }
}
