package unnamed;

import android.content.Context;

import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.DatabaseInitializer;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.WaApplication;

/**
 * The start-up work that the app's stores need before the main activity reads them: the
 * preferences, the storage folders and the database. AppInitializer runs it once the core
 * library is set up; later runs in the same process do nothing.
 */
public class StartupTasks {

    private static boolean done = false;

    public static synchronized void run() {
        if (done) {
            return;
        }
        Context context = WaApplication.appContext;
        AppPrefs.init(context);
        StoragePaths.initPaths(context);
        DatabaseInitializer.initDatabase(context);
        done = true;
    }
}
