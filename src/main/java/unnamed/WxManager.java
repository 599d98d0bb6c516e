package unnamed;

import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * The app's handle on WeChat: hands WeChat's answers to WXEntryActivity, and signs in with the
 * auth code of a WeChat sign-in.
 */
public class WxManager {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static WxManager instance;

    private IWXAPI api;

    public static synchronized WxManager getInstance() {
        if (instance == null) {
            instance = new WxManager();
        }
        return instance;
    }

    private IWXAPI getApi() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(WaApplication.appContext, APP_ID);
            api.registerApp(APP_ID);
        }
        return api;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return getApi().handleIntent(intent, handler);
    }

    /** The code of a WeChat sign-in; empty when the user did not go through with it. */
    public void onAuthCode(String code) {
        if (code == null || code.isEmpty()) {
            return;
        }
        JSONObject auth = new JSONObject();
        try {
            auth.put("code", code);
        } catch (JSONException e) {
            return;
        }
        SocialLoginManager.getInstance().login("wechat", auth);
    }
}
