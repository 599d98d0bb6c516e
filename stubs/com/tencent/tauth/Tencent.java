// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent). There is no QQ app here: a share or a
// login answers the way the SDK reports a user who went through with it (ret 0; a login's openid
// and token are made from the app id and the request), on the main thread. The last request
// stays readable.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String appId;
    private String lastRequest;
    private Bundle lastParams;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        record("login", null);
        String openId = UUID.nameUUIDFromBytes((appId + ":" + scope).getBytes()).toString().replace("-", "").toUpperCase();
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("pay_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", 7776000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, response);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQzone", params, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("publishToQzone", params, listener);
    }

    /** Drops the parameters this instance still holds. */
    public void releaseResource() {
        lastParams = null;
    }

    /**
     * The SDK routes the result of its own login or share activity here. This stand-in answers
     * its listeners directly and opens no such activity, so no result is ever the SDK's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** "shareToQQ", "shareToQzone", "publishToQzone" or "login" for the last request, or null. */
    public String getLastRequest() {
        return lastRequest;
    }

    /** The parameters of the last share. */
    public Bundle getLastParams() {
        return lastParams;
    }

    private void share(String request, Bundle params, IUiListener listener) {
        record(request, params);
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, response);
    }

    private void record(String request, Bundle params) {
        lastRequest = request;
        lastParams = params;
    }

    private static void answer(final IUiListener listener, final JSONObject response) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
