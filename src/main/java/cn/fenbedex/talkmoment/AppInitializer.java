/*
 * Brings up the app's shared services from one Activity in a single pass: core config and the
 * context holder first, then resources, logging, resumed uploads, push registration, and finally
 * the startup tasks.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;

import cn.fenbedex.corelib.core.ContextHolder;
import cn.fenbedex.corelib.core.CoreConfig;
import cn.fenbedex.talkmoment.third_part.getui.GIntentService;
import cn.fenbedex.talkmoment.third_part.getui.GPushService;

import com.igexin.sdk.PushManager;

import unnamed.Logger2;
import unnamed.QiniuUploader;
import unnamed.ResourcesHolder;
import unnamed.StartupTasks;

public class AppInitializer {

    public static void initSdk(Activity app, boolean isDebug) {
        // The isDebug flag goes both to CoreConfig here and to Logger2 below, so a single argument
        // switches debug mode and logging together.
        CoreConfig.init(app.getPackageName(), app, SpProvider.createSpProvider(), null, isDebug);
        ContextHolder.init(app);
        ResourcesHolder.getInstance().setResources(app.getResources());
        Logger2.setEnabled(isDebug);
        QiniuUploader.getInstance().resumeUploads();
        PushManager.getInstance().initialize(app.getApplication(), GPushService.class);
        PushManager.getInstance().registerPushIntentService(app.getApplication(), GIntentService.class);
        StartupTasks.run();

    }
}
