package cn.fenbedex.talkmoment.home.user.ugc;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.framework.share.ShareManager;

/**
 * Sends shares to several channels one after another: each request goes out once the previous
 * one came back (onShareSent, from the channel's result activity). Channel types are the share
 * dialog's: 1 Weibo, 2 WeChat moments, 3 WeChat chat, 8 QQ; any other type uses the system
 * chooser.
 */
public class ShareSender {

    /** One share: the channel type, the text and the link. */
    public static class ShareRequest {
        final int type;
        final String text;
        final String url;

        public ShareRequest(int type, String text, String url) {
            this.type = type;
            this.text = text;
            this.url = url;
        }
    }

    private static ShareSender instance;

    private final ArrayList<ShareRequest> queue = new ArrayList<>();
    private boolean sending;

    /** The sender of the running app; the context is only the caller's. */
    public static synchronized ShareSender getInstance(Context context) {
        if (instance == null) {
            instance = new ShareSender();
        }
        return instance;
    }

    public static ShareSender of(Activity activity) {
        return getInstance(activity);
    }

    public void send(ShareRequest request) {
        queue.add(request);
        if (!sending) {
            sendNext();
        }
    }

    /** The last share came back; the next one goes out. */
    public void onShareSent() {
        sending = false;
        sendNext();
    }

    /** A share activity returned its result (QQ, Weibo); as onShareSent. */
    public void refresh() {
        onShareSent();
    }

    /** Drops the shares not sent yet. */
    public void close() {
        queue.clear();
        sending = false;
    }

    private void sendNext() {
        if (queue.isEmpty()) {
            return;
        }
        ShareRequest request = queue.remove(0);
        sending = true;
        ShareManager manager = ShareManager.getInstance();
        switch (request.type) {
            case 1:
                manager.shareToWeibo(request.text, request.url, null);
                break;
            case 2:
                manager.shareToWeChat(request.text, request.url, null, 1);
                break;
            case 3:
                manager.shareToWeChat(request.text, request.url, null, 0);
                break;
            case 8:
                manager.shareToQQ(request.text, request.url, null);
                break;
            default:
                manager.shareWithChooser(request.text + " " + request.url);
                sending = false;
                sendNext();
                break;
        }
    }
}
