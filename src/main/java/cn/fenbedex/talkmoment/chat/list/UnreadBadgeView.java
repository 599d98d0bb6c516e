package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

/**
 * The new-message pill of the chat lists; the same view as the talk package's badge.
 */
public class UnreadBadgeView extends cn.fenbedex.talkmoment.card_feature.talk.UnreadBadgeView {

    public UnreadBadgeView(Context context) {
        super(context);
    }
}
