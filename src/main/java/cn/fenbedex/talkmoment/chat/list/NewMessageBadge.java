package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

/**
 * The new-message pill of a private chat; the same view as the chat list's UnreadBadgeView.
 */
public class NewMessageBadge extends UnreadBadgeView {

    public NewMessageBadge(Context context) {
        super(context);
    }
}
