/*
 * On each broadcast it reads the network type. A type of 1 (wifi) or 0 (mobile) is recorded as the
 * wifi flag in FeatureSwitch and logged. Any other type leaves the flag unchanged. NetworkListener
 * is then notified whenever a network is available.
 */
package cn.fenbedex.talkmoment.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.fenbedex.talkmoment.WaApplication;

import unnamed.NetworkListener;
import unnamed.Logger2;
import unnamed.StringUtils;
import unnamed.FeatureSwitch;

public class NetWorkStateReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
          if (StringUtils.getNetworkType(WaApplication.getInstance()) == 1){ // 当前使用wifi
               updateNetworkState(true);
          } else if(StringUtils.getNetworkType(WaApplication.getInstance()) == 0){//当前使用移动网络

               updateNetworkState(false);
          }

          // Runs independently of the type check above, so it fires even when the type matched
          // neither branch.
          if (StringUtils.isNetworkAvailable()) {
               NetworkListener.onNetworkAvailable();
          }
     }

     private void updateNetworkState(boolean isWifiActive) {
          if (isWifiActive) {
               FeatureSwitch.getInstance().setWifiActive(true);
               Logger2.log("yyy", "wifi网络");
          } else {
               FeatureSwitch.getInstance().setWifiActive(false);
               Logger2.log("yyy", "移动网络");
          }
     }
}
