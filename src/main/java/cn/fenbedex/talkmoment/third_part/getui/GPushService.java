package cn.fenbedex.talkmoment.third_part.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service the manifest declares and AppInitializer hands to the push SDK, which runs
 * its connection in this process; messages arrive at GIntentService.
 */
public class GPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
