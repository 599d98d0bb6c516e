package cn.fenbedex.talkmoment.framework.media;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-thread handler that hands each message to its callback, for timed sends and pauses.
 */
public class MediaHandler extends Handler {

    public MediaHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
