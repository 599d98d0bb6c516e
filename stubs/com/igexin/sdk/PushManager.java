// Stand-in for the Getui push SDK (com.igexin.sdk). There is no push server here: initialize
// gives this install a client id and reports it, with the online state, to the registered
// GTIntentService the way the SDK does; feedback reports are kept and answered with a feedback
// command result. The last feedback asked for stays readable.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.igexin.sdk.message.FeedbackCmdMessage;

import java.io.Serializable;
import java.util.UUID;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    private Context context;
    private Class<?> pushService;
    private Class<?> intentService;
    private String clientId;
    private String lastFeedback;

    public static PushManager getInstance() {
        return sInstance;
    }

    public synchronized void initialize(Context context, Class<?> userServiceClass) {
        this.context = context.getApplicationContext();
        this.pushService = userServiceClass;
        if (clientId == null) {
            clientId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + System.currentTimeMillis())
                    .getBytes()).toString().replace("-", "");
        }
        reportClientId();
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.context = context.getApplicationContext();
        this.intentService = serviceClass;
        reportClientId();
    }

    /** Answers false before initialize, as the SDK does without a connection. */
    public synchronized boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        if (clientId == null) {
            return false;
        }
        lastFeedback = taskid + ":" + messageid + ":" + actionid;
        deliver(new Intent().putExtra(GTIntentService.EXTRA_MESSAGE, (Serializable) new FeedbackCmdMessage(
                context.getPackageName(), clientId, taskid, String.valueOf(actionid), "0", System.currentTimeMillis())));
        return true;
    }

    /** "taskid:messageid:actionid" of the last feedback report, or null. */
    public synchronized String getLastFeedback() {
        return lastFeedback;
    }

    private void reportClientId() {
        if (clientId == null || pushService == null) {
            return;
        }
        deliver(new Intent().putExtra(GTIntentService.EXTRA_PID, Process.myPid())
                .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId)
                .putExtra(GTIntentService.EXTRA_ONLINE, true));
    }

    private void deliver(Intent intent) {
        if (intentService == null) {
            return;
        }
        context.startService(intent.setClass(context, intentService));
    }
}
