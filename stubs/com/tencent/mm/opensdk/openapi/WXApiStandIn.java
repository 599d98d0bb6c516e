// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): there is no WeChat app here. A
// request is answered the way WeChat answers a user who went through with it: a share is sent, a
// sign-in yields an auth code made from the request. The answer goes, as in the SDK, to the
// app's <package>.wxapi.WXEntryActivity in the extras of the intent that starts it, where
// handleIntent turns it back into a BaseResp. The last request stays readable.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXApiStandIn implements IWXAPI {
    /** The API level this stand-in reports, that of a current WeChat. */
    public static final int SUPPORTED_API = 0x27000D00;

    private static BaseReq lastRequest;

    private final Context context;
    private String appId;
    private boolean detached;

    WXApiStandIn(Context context, String appId) {
        this.context = context == null ? null : context.getApplicationContext();
        this.appId = appId;
    }

    /** The last request any WeChat handle sent, or null. */
    public static BaseReq getLastRequest() {
        return lastRequest;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return !detached;
    }

    @Override
    public int getWXAppSupportAPI() {
        return detached ? 0 : SUPPORTED_API;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (detached || req == null || appId == null) {
            return false;
        }
        lastRequest = req;
        BaseResp resp;
        if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.state = auth.state;
            authResp.code = UUID.nameUUIDFromBytes((appId + "|" + auth.scope + "|" + auth.state + "|"
                    + System.nanoTime()).getBytes()).toString().replace("-", "");
            resp = authResp;
        } else if (req instanceof SendMessageToWX.Req) {
            resp = new SendMessageToWX.Resp();
        } else {
            return false;
        }
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = req.transaction;
        resp.openId = req.openId;

        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String pkg = context.getPackageName();
        context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null) {
            return false;
        }
        BaseResp resp;
        switch (extras.getInt("_wxapi_command_type")) {
            case SendAuth.TYPE:
                resp = new SendAuth.Resp();
                break;
            case SendMessageToWX.TYPE:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }

    @Override
    public void detach() {
        detached = true;
    }
}
