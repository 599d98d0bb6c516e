/*
 * Gets a video either from the system document picker or from an external recorder started by a
 * custom action, and in the picker case hands the chosen file path to QiniuUploader for thumbnail
 * extraction. onCreate chooses the route from the "event" extra, and onActivityResult finishes the
 * activity on either route's answer.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import unnamed.FileUtils;
import unnamed.Logger2;
import unnamed.QiniuUploader;
import unnamed.StringUtils;

public class WaVideoSelectActivity extends Activity{


    /**
     * Guards launchFeLinkRecorder so the recorder and its receiver start at most once; finish
     * unregisters only when it is set.
     */
    private boolean pickerLaunched = false;
    private WaFeLinkVideoBroadcastReceiver receiver;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String event = getIntent().getStringExtra("event");
        if ("weishiping".equals(event)) {
            try {
                // A missing "time_stamp" extra sends 0; if starting the recorder throws, a toast
                // is shown and the activity stays open.
                launchFeLinkRecorder(getIntent().getLongExtra("time_stamp", 0));
            } catch (Exception e) {
                StringUtils.showToast(this, "打开失败", false);

            }
            return;
        }

        Intent intent = new Intent();
        // Below API 19 ACTION_GET_CONTENT is used, from 19 on ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE, both limited to video types.
        if (Build.VERSION.SDK_INT < 19) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
        }
        startActivityForResult(Intent.createChooser(intent, "选择要导入的视频"), 0);
    }

    public void launchFeLinkRecorder(long timeStamp) {
        if (pickerLaunched) {
            return;
        }

        pickerLaunched = true;

        Intent intent = new Intent();
        intent.setAction("FELINK_VIDEOPAPER_RECORD");
        intent.putExtra("time_stamp", timeStamp);
        intent.addCategory("android.intent.category.DEFAULT");
        // Request code 0x0B marks the recorder route, whose result only finishes the activity; the
        // receiver for the matching result broadcast stays registered until finish.
        startActivityForResult(intent, 0x0B);

        IntentFilter filter = new IntentFilter();
        filter.addAction("B_" + "FELINK_VIDEOPAPER_RECORD" + "_RESULT");

        receiver = new WaFeLinkVideoBroadcastReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 0x0B) {
            finish();
            return;
        }

        if (resultCode == RESULT_OK) {
            // The content Uri is turned into a file path; a null or empty path leaves the activity
            // open with nothing done.
            String path = FileUtils.getPath(this, data.getData());

            Logger2.log("dev Select file: " + path);

            if (path == null || "".equals(path)) {
                return;
            }


            finish();
            QiniuUploader.getInstance().extractVideoThumbnail(path);

        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // finish and onDestroy can both unregister; setting receiver to null after the first call
        // stops the second from unregistering again.
        if (pickerLaunched && receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
