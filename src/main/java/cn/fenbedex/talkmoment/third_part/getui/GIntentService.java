/*
 * Receives push SDK callbacks in a service and turns transparent-message payloads into a
 * notification that opens the main activity when tapped. onReceiveMessageData acknowledges each
 * message to the SDK, decodes the payload bytes and hands the text to showPushNotification. That
 * method parses the text as JSON, puts its push field on an intent and posts a notification under
 * one fixed id. onReceiveCommandResult routes tag, alias and feedback command results by action
 * number to handlers that map the result code to a string resource and log it, while the remaining
 * callbacks only log.
 */
package cn.fenbedex.talkmoment.third_part.getui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaMainActivity;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger2;
import unnamed.StringUtils;

public class GIntentService extends GTIntentService {
    /**
     * Shared by every instance in the process. A payload equal to the fixed test string gets this
     * count appended, and then the count grows, so the first such payload ends in -0 and the next
     * in -1.
     */
    private static int transmitCount = 0;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d("GetuiSdkDemo", "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // 第三方回执调用接口
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Log.d("GetuiSdkDemo", "call sendFeedbackMessage = " + (result ? "success" : "failed"));

        Log.d("GetuiSdkDemo", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = "
                + pkg + "\ncid = " + cid);

        // A missing payload is logged and no notification is shown.
        if (payload == null) {
            Logger2.error("GetuiSdkDemo", "receiver payload = null");
        } else {
            // The bytes are decoded with the platform default charset.
            String data = new String(payload);
            Log.d("GetuiSdkDemo", "receiver payload = " + data);
            if (data.equals("透传测试")) {
                data = data + "-" + transmitCount++;
            }
            // Text that is not a JSON object, including the tagged test string, fails parsing in
            // showPushNotification and produces no notification.
            showPushNotification(data);
        }

        Logger2.info("GetuiSdkDemo", "----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String cid) {
        Logger2.info("GetuiSdkDemo", "onReceiveClientId -> " + "clientid = " + cid);
        sendHandlerMessage(cid, 1);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d("GetuiSdkDemo", "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d("GetuiSdkDemo", "onReceiveCommandResult -> " + cmdMessage);

        // Each branch casts to the message subclass the SDK pairs with that action; any other
        // action ends after the log line above.
        int action = cmdMessage.getAction();

        // 10009: set tag, 10010: bind alias, 10011: unbind alias, 10006: third-party feedback
        if (action == 10009) {
            handleSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10010) {
            handleBindAliasResult((BindAliasCmdMessage) cmdMessage);
        } else if (action == 10011) {
            handleUnBindAliasResult((UnBindAliasCmdMessage) cmdMessage);
        } else if ((action == 10006)) {
            handleFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    /**
     * The code string is parsed as a decimal int, so a non-numeric code throws
     * NumberFormatException out of this handler before anything is logged.
     */
    private void handleSetTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();
        // Stays the unknown-error text for any code not listed, such as 20005 or 20007.
        int text = R.string.getui_settag_unknown_error;
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.getui_settag_success;
                break;
            case 20001:
                text = R.string.getui_settag_error_20001;
                break;
            case 20002:
                text = R.string.getui_settag_error_20002;
                break;
            case 20003:
                text = R.string.getui_settag_error_20003;
                break;
            case 20004:
                text = R.string.getui_settag_error_20004;
                break;
            case 20006:
                text = R.string.getui_settag_error_20006;
                break;
            case 20008:
                text = R.string.getui_settag_error_20008;
                break;
            case 20009:
                text = R.string.getui_settag_error_20009;
                break;
            case 20010:
                text = R.string.getui_settag_error_20010;
                break;
            default:
                break;
        }
        // The resolved text is only written to the log; nothing is shown to the user.
        Log.d("GetuiSdkDemo", "settag result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Follows the same scheme as the tag handler, for alias codes in the 30000 range; 30004, for
     * one, is not listed and logs the unknown-error text.
     */
    private void handleBindAliasResult(BindAliasCmdMessage bindAliasCmdMessage) {
        String sn = bindAliasCmdMessage.getSn();
        String code = bindAliasCmdMessage.getCode();

        int text = R.string.getui_bindalias_unknown_error;
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.getui_bindalias_success;
                break;
            case 30001:
                text = R.string.getui_bindalias_error_30001;
                break;
            case 30002:
                text = R.string.getui_bindalias_error_30002;
                break;
            case 30003:
                text = R.string.getui_bindalias_error_30003;
                break;
            case 30005:
                text = R.string.getui_bindalias_error_30005;
                break;
            case 30006:
                text = R.string.getui_bindalias_error_30006;
                break;
            case 30007:
                text = R.string.getui_bindalias_error_30007;
                break;
            case 30008:
                text = R.string.getui_bindalias_error_30008;
                break;
            default:
                break;
        }
        Log.d("GetuiSdkDemo", "bindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Uses the same code values as bind alias but its own set of strings, so the two texts can
     * differ for one code.
     */
    private void handleUnBindAliasResult(UnBindAliasCmdMessage unBindAliasCmdMessage) {
        String sn = unBindAliasCmdMessage.getSn();
        String code = unBindAliasCmdMessage.getCode();

        int text = R.string.getui_unbindalias_unknown_error;
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.getui_unbindalias_success;
                break;
            case 30001:
                text = R.string.getui_unbindalias_error_30001;
                break;
            case 30002:
                text = R.string.getui_unbindalias_error_30002;
                break;
            case 30003:
                text = R.string.getui_unbindalias_error_30003;
                break;
            case 30005:
                text = R.string.getui_unbindalias_error_30005;
                break;
            case 30006:
                text = R.string.getui_unbindalias_error_30006;
                break;
            case 30007:
                text = R.string.getui_unbindalias_error_30007;
                break;
            case 30008:
                text = R.string.getui_unbindalias_error_30008;
                break;
            default:
                break;
        }
        Log.d("GetuiSdkDemo", "unbindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Only logs the acknowledgement details; no state changes.
     */
    private void handleFeedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        Log.d("GetuiSdkDemo", "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = "
                + result + "\ncid = " + cid + "\nmTimestamp = " + timestamp);
    }
    /**
     * The payload must be a JSON object with title, desc and push keys. If any of these is
     * missing, getString throws, which is logged and ends the method before a notification is
     * built; image is read with optString and may be absent.
     */
    private void showPushNotification(String push){
        Intent i = new Intent();
        // Explicit intent to the main activity; the push field travels as the push extra.
        i.setClass(this, WaMainActivity.class);
        String title = null;
        String desc = null;
        try{
            JSONObject obj = new JSONObject(push);
            title = obj.getString("title");
            desc = obj.getString("desc");
            String pushD = obj.getString("push");
            String pictureUrl = obj.optString("image");
            i.putExtra("push",pushD);
        }catch (JSONException e){
            Logger2.error("推送格式错误 "+push);
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        // With this fixed id, each new push replaces the previous notification instead of
        // stacking. Request code 0 with FLAG_UPDATE_CURRENT also makes every push reuse one
        // pending intent, whose extras are refreshed each time.
        int mNotificationId = 3;

        // Build the notification using the notification builder
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setLargeIcon(StringUtils.getResourceBitmap(getApplication(), R.drawable.ic_push_notification))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(contentIntent).build();

        // Display the notification
        mNotificationManager.notify(mNotificationId, notification);

    }
    /**
     * Takes a Message from the shared pool and sets what to the action type and obj to the text;
     * onReceiveClientId passes the client id with type 1.
     */
    private void sendHandlerMessage(String msg, int actionType) {
        Message message = Message.obtain();
        message.what = actionType;
        message.obj = msg;
    }
}
