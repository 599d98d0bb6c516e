package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

/**
 * The text card of the chat list: a WaTextCard in the list's darker text colour.
 */
public class WaChatTextCard extends WaTextCard {

    public WaChatTextCard(Context context) {
        super(context);
        mText.setTextColor(0xFF333333);
    }
}
