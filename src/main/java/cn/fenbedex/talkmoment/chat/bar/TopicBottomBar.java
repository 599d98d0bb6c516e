package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;

/**
 * The topic bar at the bottom of the multi-chat list; the same as ChatBarLayout2.
 */
public class TopicBottomBar extends ChatBarLayout2 {

    public TopicBottomBar(Context context) {
        super(context);
    }
}
