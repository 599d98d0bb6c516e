// Stand-in for the Weibo SDK (com.sina.weibo.sdk.share.WbShareHandler). There is no Weibo app
// here: a post is taken as sent, as the SDK reports one the user went through with, and the
// last one stays readable.
package com.sina.weibo.sdk.share;

import android.app.Activity;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static WeiboMultiMessage lastMessage;

    private boolean registered;

    public WbShareHandler(Activity activity) {
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    /** Sends the post; it goes nowhere before registerApp, as in the SDK. */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (registered) {
            lastMessage = message;
        }
    }

    /** The last post sent through any handler, or null. */
    public static WeiboMultiMessage getLastMessage() {
        return lastMessage;
    }
}
