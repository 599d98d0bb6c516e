/*
 * Serves as the screen the WeChat SDK opens to deliver results. onCreate hands its intent to
 * WxManager with this activity as the event handler, then closes the screen. onResp sorts the
 * results: sign-in responses pass their code on, and share responses notify ShareSender.
 */
package cn.fenbedex.talkmoment.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.talkmoment.home.user.ugc.ShareSender;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import unnamed.WxManager;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WxManager.getInstance().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are only logged.
        DebugLog.log("liu", baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        DebugLog.log("liu", baseResp.toString());

        if (baseResp instanceof SendAuth.Resp) {
            String code = ((SendAuth.Resp) baseResp).code;
            // Only a sign-in the user went through with hands its code on.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    WxManager.getInstance().onAuthCode(code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    break;
                default:
                    break;
            }
        } else if (baseResp instanceof SendMessageToWX.Resp) {
            // Runs for every share response, whatever its errCode.
            ShareSender.getInstance(this).onShareSent();
        }

        // Closes the screen once any response has been handled.
        finish();
    }
}
