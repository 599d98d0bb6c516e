package cn.fenbedex.talkmoment;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application class: holds the application context that
 * AppEnvironment, UserManager and the cards read before any activity runs.
 */
public class WaApplication extends Application {

    public static Context appContext;
    /** Same context as {@link #appContext}; LabSocket reads it under this name. */
    public static Context sContext;

    private static WaApplication sInstance;

    public static WaApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        appContext = getApplicationContext();
        sContext = appContext;
    }
}
