/*
 * Receives text shared or viewed from other apps and opens WaEditUGCView for the link it contains.
 * A ShareContainer stacks pages in a PageStack with a FrameLayout of overlays added after it, and
 * the activity's public methods delegate to it. On each onResume the activity reads the pending
 * Intent, requires a login, and replaces the Intent with an empty one so the same share is handled
 * once. It then splits the text into URL and comment for the editor. AppController holds this
 * activity from onCreate until finish.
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
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ui.BaseRootLayout;
import cn.fenbedex.talkmoment.home.HomeManager;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;

import unnamed.ActivityRouter;
import unnamed.DialogCallback;
import unnamed.StringUtils;
import unnamed.WindowUtils;

public class WaShareActivity extends Activity {

    /**
     * Root layout with two children: the page stack first and the overlay layer second.
     */
    class ShareContainer extends BaseRootLayout {

        private PageStack homeView;

        private FrameLayout overlayLayer;

        public ShareContainer(@NonNull Context context) {
            super(context, WindowUtils.isTranslucentSupported());

            homeView = new PageStack(context);
            addView(homeView);

            overlayLayer = new FrameLayout(context);
            addView(overlayLayer);
        }

        public void showPage(View view, ActivityRouter.Callback callback) {
            homeView.addPage(view, callback);
        }

        public boolean consumeBack() {
            return homeView.goBack();
        }

        /**
         * Each call wraps the view in a new DialogCallback appended to the overlay layer, so
         * repeated calls stack overlays.
         */
        public void showOverlay(View view, DialogCallback.Callback callback) {
            DialogCallback overlay = new DialogCallback(getContext());
            overlayLayer.addView(overlay);
            overlay.setContentView(view);
            overlay.setCallback(callback);
            overlay.setVisibility(View.VISIBLE);
            overlay.show();
        }

        /**
         * Scans overlays newest first and dismisses only the topmost one in DIALOG mode, returning
         * false when none is. With children A (DIALOG) and B (another mode), the scan starts at
         * index 1, skips B and dismisses A.
         */
        public boolean dismissDialog() {
            for (int i = overlayLayer.getChildCount() - 1; i >= 0; --i) {
                DialogCallback dialog = (DialogCallback)overlayLayer.getChildAt(i);
                if (dialog.getMode() == DialogCallback.Mode.DIALOG) {
                    dialog.dismiss();
                    return true;
                }
            }

            return false;
        }
    }

    private ShareContainer container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (WindowUtils.isTranslucentSupported()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (WindowUtils.useFullscreenLayout()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        WindowUtils.applyStatusBar(this, Color.WHITE);

        container = new ShareContainer(this);
        setContentView(container);

        // Registers this instance with AppController; finish clears the registration.
        AppController.getInstance().setShareActivity(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so the next onResume handles the new share.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("tester: share activity: onresume");
        Intent intent = getIntent();

        // EXTRA_TEXT is read first; for ACTION_VIEW it is replaced by an extra keyed by the action
        // string itself.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        // An Intent already consumed has been replaced by an empty one with no action, so a later
        // resume does nothing here.
        if ( intent.getAction() == null){
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            text = intent.getStringExtra(Intent.ACTION_VIEW);
        }

        // A user who is not logged in gets a short toast, and the activity closes before the
        // Intent is consumed.
        if (!AppPrefs.isLogin()) {
            StringUtils.showToast(this, "登录后才能收藏哦!", false);
            finish();
            return;
        }

        setIntent(new Intent());

        // Earlier pages are dropped before a new editor is shown; text without a URL closes the
        // activity.
        if (!StringUtils.isEmpty(text)) {
            container.homeView.removeAllViews();
            String url = StringUtils.extractUrl(text);
            if (StringUtils.isEmpty(url)) {
                finish();
                return;
            }

            // The comment is the text with every occurrence of the URL removed, so a note followed
            // by a link leaves just the note.
            String comment = text.replace(url, "");

            WaEditUGCView editUGCView = new WaEditUGCView(this, null);
            editUGCView.setExternalData(comment, url);
            showView(editUGCView, new ActivityRouter.SimpleCallback() {
                @Override
                public void onClose() {
                    super.onClose();
                    // Closing the editor page closes the whole activity.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides any soft keyboard tied to the container's window when the activity pauses.
        InputMethodManager imm = (InputMethodManager)container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first pops a page; the default back handling runs only when PageStack.goBack
        // reports nothing handled.
        if (container.consumeBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Clears the AppController registration before finishing, then calls
        // HomeManager.releaseFor with this activity.
        AppController.getInstance().setShareActivity(null);
        super.finish();
        HomeManager.releaseFor(this);
    }

    public void showView(View view, ActivityRouter.Callback callback) {
        container.showPage(view, callback);
    }

    public boolean consumeBack() {
        return container.consumeBack();
    }

    public void postDelayed(DelayedTask task, long time) {
        container.postDelayed(task, time);
    }

    public void showOverlay(View view, DialogCallback.Callback callback) {
        container.showOverlay(view, callback);
    }

    public boolean dismissDialog() {
        return container.dismissDialog();
    }
}
