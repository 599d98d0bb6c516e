package cn.fenbedex.talkmoment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Logger2;
import unnamed.QiniuUploader;

/**
 * Receives the external recorder's result broadcast and hands the recorded video on to
 * thumbnail extraction, as a picked video is.
 */
public class WaFeLinkVideoBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("path");
        Logger2.log("dev recorded file: " + path);
        if (path == null || path.isEmpty()) {
            return;
        }
        QiniuUploader.getInstance().extractVideoThumbnail(path);
    }
}
