package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * The notices the app leaves in the status bar (pushes, messages) while the user is away. Once
 * the main activity is in front again they are shown inside the app, so the pending ones are
 * taken out of the status bar.
 */
public class MessageNotifier {

    private static final MessageNotifier instance = new MessageNotifier();

    private boolean paused = true;

    public static MessageNotifier getInstance() {
        return instance;
    }

    /** The main activity went to the background (true) or came back (false). */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Removes the app's notices from the status bar unless the app is in the background. */
    public void checkPending() {
        if (paused) {
            return;
        }
        NotificationManager manager = (NotificationManager) WaApplication.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
