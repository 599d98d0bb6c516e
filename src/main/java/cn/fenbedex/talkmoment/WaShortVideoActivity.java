/*
 * Hosts the short video recording page in its own activity. A caller uses start to stash a
 * ThumbnailListener in a static field, and may register a static ResultCallback2 that
 * invokeCallback fires with null. onCreate sets up a full-screen window, then requests permissions
 * 8, 15 and 3 in a chain. Only when all three are granted is a ShortVideoPage built from the
 * pending data and pushed on the page stack; any denial finishes the activity. finish clears the
 * callback and shared session state, and onDestroy clears the pending data and the static
 * instance.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ui.BaseRootLayout;
import cn.fenbedex.talkmoment.home.HomeManager;
import cn.fenbedex.talkmoment.home.PageStack;

import unnamed.ActivityRouter;
import unnamed.Cleaner;
import unnamed.SessionHolder;
import unnamed.ShortVideoPage;
import unnamed.ThumbnailListener;
import unnamed.WindowUtils;

public class WaShortVideoActivity extends Activity {

    /**
     * Latest created instance, set in onCreate and cleared in onDestroy only if it still refers to
     * that same instance.
     */
    public static WaShortVideoActivity instance;


    public static void start(Context context, ThumbnailListener data) {
        // The data travels in a static field rather than the Intent and is read only when the page
        // is created after the permission grants.
        pendingData = data;
        Intent intent = new Intent(context, WaShortVideoActivity.class);
        context.startActivity(intent);
    }

    public static void setCallback(ResultCallback2 cb) {
        callback = cb;
    }

    /**
     * Does nothing when no callback is registered, including after finish has cleared it.
     */
    public static void invokeCallback() {
        if (callback == null) {
            return;
        }

        callback.onResult(null);
    }

    class ShortVideoContainer extends BaseRootLayout {

        private PageStack homeView;

        public ShortVideoContainer(@NonNull Context context) {
            super(context, WindowUtils.isTranslucentSupported());

            homeView = new PageStack(context);
            addView(homeView);
        }

        public void showPage(View view, ActivityRouter.Callback callback) {
            homeView.addPage(view, callback);
        }

        public boolean consumeBack() {
            return homeView.goBack();
        }
    }

    private ShortVideoContainer contentView;

    private ShortVideoPage page;

    private static ThumbnailListener pendingData;

    private static ResultCallback2 callback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        if (WindowUtils.isTranslucentSupported()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (WindowUtils.useFullscreenLayout()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // A failure to set the full-screen flag is ignored and setup continues.
        try {
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e){

        }



        WindowUtils.applyStatusBar(this, Color.WHITE);

        contentView = new ShortVideoContainer(this);
        setContentView(contentView);



        // Request the three permissions one after another before showing the recorder page
        PermissionManager.getInstance().requestPermission(8, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                PermissionManager.getInstance().requestPermission(15, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // The page is kept in the page field so onActivityResult can pass
                                // camera results to it; closing it finishes the activity through
                                // runOnUiThread, which runs finish on the UI thread.
                                contentView.showPage(page = new ShortVideoPage(WaShortVideoActivity.this, pendingData), new ActivityRouter.SimpleCallback() {
                                    @Override
                                    public void onClose() {
                                        super.onClose();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                finish();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onDenied() {
                                finish();
                            }
                        }, WaShortVideoActivity.this);
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                }, WaShortVideoActivity.this);
            }

            @Override
            public void onDenied() {

                finish();
            }
        }, this);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /** The camera app's answer to the page's record button. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before the page exists, such as while permissions are still pending,
        // are dropped.
        if (page != null) {
            page.onRecorded(resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager)contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (contentView.consumeBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();

        // The static callback is cleared here, while pendingData survives until onDestroy.
        callback = null;

        HomeManager.releaseFor(this);
        Cleaner.clear();
        SessionHolder.session = null;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Only the current instance clears the statics, so a newer instance created before an
        // older one is destroyed keeps its data.
        if (instance == this) {
            pendingData = null;
            instance = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Hands the system's answer to PermissionManager so the chained callbacks in onCreate can
        // proceed.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean consumeBack() {
        return contentView.consumeBack();
    }

    public boolean canGoBack() {
        return contentView.homeView.removePagesFrom(0);
    }

}
