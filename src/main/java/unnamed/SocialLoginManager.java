package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import cn.fenbedex.talkmoment.AppController;

/**
 * Signs in through QQ, WeChat or Weibo: what the platform answers (QQ's openid and token, a
 * WeChat auth code, Weibo's token in an activity result) goes with the platform's name to the
 * server's third-party login, and a good answer signs the user in. getPlatform is the platform of
 * the sign-in under way, or null.
 */
public class SocialLoginManager {
    private static SocialLoginManager instance;

    private String platform;
    private final CallbackManager callbackManager = new CallbackManager();
    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (response instanceof JSONObject) {
                login("qq", (JSONObject) response);
            } else {
                platform = null;
            }
        }

        @Override
        public void onError(UiError error) {
            platform = null;
        }

        @Override
        public void onCancel() {
            platform = null;
        }
    };

    public static synchronized SocialLoginManager getInstance() {
        if (instance == null) {
            instance = new SocialLoginManager();
        }
        return instance;
    }

    public String getPlatform() {
        return platform;
    }

    public IUiListener getQqListener() {
        return qqListener;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void release() {
        platform = null;
    }

    /** Sends a platform's answer to the server's third-party login and signs in on success. */
    void login(String platformName, JSONObject auth) {
        platform = platformName;
        JSONObject params = new JSONObject();
        try {
            for (Iterator<String> keys = auth.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, auth.get(key));
            }
            params.put("platform", platformName);
        } catch (JSONException e) {
            platform = null;
            return;
        }
        UserManager.getInstance().loginWithThirdParty(params, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String body) {
                platform = null;
                JSONObject json = StringUtils.parseJsonObject(body);
                JSONObject result = json == null ? null : json.optJSONObject("result");
                if (e != null || json == null || json.optInt("err_no", -1) != 0 || result == null) {
                    AppController.getInstance().showToast("登录失败");
                    return;
                }
                // Logged in by the user's own action before the result is applied, as the login
                // form does: the user id observers it notifies see a logged-in user.
                UserManager.getInstance().setLoginedByAction(true);
                UserManager.getInstance().applyLoginResult(result);
            }
        });
    }

    /** Takes activity results meant for a platform's sign-in (Weibo's token in the extras). */
    public class CallbackManager {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (!"weibo".equals(platform)) {
                return;
            }
            Bundle extras = data == null ? null : data.getExtras();
            if (resultCode != android.app.Activity.RESULT_OK || extras == null || extras.getString("access_token") == null) {
                platform = null;
                return;
            }
            JSONObject auth = new JSONObject();
            try {
                for (String key : extras.keySet()) {
                    auth.put(key, String.valueOf(extras.get(key)));
                }
            } catch (JSONException e) {
                platform = null;
                return;
            }
            login("weibo", auth);
        }
    }
}
