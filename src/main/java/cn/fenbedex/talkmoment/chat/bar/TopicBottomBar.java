package cn.fenbedex.talkmoment.chat.bar;

/**
 * The topic bar at the bottom of the multi-chat list; the same as ChatBarLayout2.
 */
public class TopicBottomBar extends ChatBarLayout2 {

    protected TopicBottomBar() {
        super();
    }
}
