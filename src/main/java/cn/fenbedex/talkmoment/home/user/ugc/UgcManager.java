package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;

/**
 * Access of the main activity to the sharing of posts: the share sender, told when a share
 * activity returns, and dropped when the app closes.
 */
public class UgcManager {

    private UgcManager() {
    }

    public static ShareSender get(Context context) {
        return ShareSender.getInstance(context);
    }

    public static void release() {
        ShareSender.getInstance(null).close();
    }
}
