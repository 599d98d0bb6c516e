package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.utils.DebugUtils;
import unnamed.UrlUtils;
import unnamed.UserManager;

/**
 * The launcher, and the way back in after a logout or an account change: the app starts up
 * behind the splash (the core set-up with the stores, the anonymous account and its user data),
 * then the main activity opens with the launch intent's data, type and extras.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.initSdk(this, DebugUtils.isDebuggable(this));
        // The splash reports a first start with these.
        UrlUtils.setChannel(getResources().getString(R.string.channel_id));
        UrlUtils.setVersionName(DeviceInfo.getVersionName());
        UrlUtils.setVersionCode(DeviceInfo.getVersionCode());

        UserManager.getInstance().initUserId(true, new ResultCallback2<String>() {
            @Override
            public void onResult(String result) {
                UserManager.getInstance().refreshUserInfo(true, null);
            }
        });

        setContentView(new SplashView(this, new ResultCallback2<String>() {
            @Override
            public void onResult(String action) {
                if (!"skip_to_main".equals(action) || isFinishing()) {
                    return;
                }
                Intent launch = getIntent();
                Intent main = new Intent(SplashActivity.this, WaMainActivity.class);
                main.setDataAndType(launch.getData(), launch.getType());
                if (launch.getExtras() != null) {
                    main.putExtras(launch.getExtras());
                }
                startActivity(main);
                finish();
            }
        }));
    }

    /** The phone-state permission the account set-up asks for is answered here while the splash shows. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
