package cn.fenbedex.talkmoment.widget;

import android.content.Context;

/**
 * The app's page header under the name the chat room panels use; it is unnamed.HeaderView.
 */
public class HeaderView extends unnamed.HeaderView {

    public HeaderView(Context context) {
        super(context);
    }
}
