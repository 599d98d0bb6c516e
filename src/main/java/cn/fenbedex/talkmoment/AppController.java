package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.BiCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.home.PageStack;
import cn.fenbedex.talkmoment.home.SlideViewPager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.topic.HotTopicPanel;
import cn.fenbedex.talkmoment.topic.WaHotTopicModel;

import unnamed.ActivityRouter;
import unnamed.AppEnvironment;
import unnamed.DialogBuilder;
import unnamed.DialogCallback;
import unnamed.EventTracker;
import unnamed.FansGroupMenuView;
import unnamed.InputDialog;
import unnamed.PageView;
import unnamed.RootPage;
import unnamed.UserManager;
import unnamed.WebPagePresenter;
import unnamed.WebPageView;

/**
 * The app's page and overlay layer: pages, dialogs, overlays, toasts, main-thread tasks, links and
 * the app's lifecycle state. The views come from a {@link Host} (the home view) that attaches
 * itself; while the share activity is open, pages and overlays go to it instead.
 */
public class AppController {

    /**
     * What the home view offers: the main view, a page stack and an overlay layer drawn above it.
     */
    public interface Host extends PageView {
        Context getContext();

        FansGroupMenuView getMainView();

        PageStack getPageStack();

        FrameLayout getOverlayLayer();

        void refresh();

        void setHideViewContent(View view);
    }

    /** Badge slot of the group ("fanquan") tab. */
    public static final int TAB_FANQUAN = 2;
    public static final String TOPIC_FULL_TIP = "最多添加5个话题";

    /** The main activity while it lives; statusBar is the activity whose status bar is coloured. */
    public static WaMainActivity mainActivity;
    public static Activity statusBar;
    public static boolean menuOpened = false;
    public static boolean isLiteMode = false;
    /** Whether the group header's admin data is ready; while not, the header reloads it. */
    public static boolean isReady = false;

    private static AppController instance;

    /** The home view; null until it attaches. */
    public Host mainPage;
    /** True while the loading indicator shows. */
    public boolean busy = false;
    public final Overlay overlay = new Overlay();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WaShareActivity shareActivity;
    private boolean background = false;
    private boolean userChanged = false;
    private View loadingView;
    private HotTopicPanel hotTopicPanel;
    private FansGroupModel pendingGroup;
    /** Dialogs asked for before the home view is up (by the start's user sync), shown once it is. */
    private final List<Runnable> pendingDialogs = new ArrayList<>();
    private final List<View> popMenus = new ArrayList<>();
    private final List<BiCallback<Integer, Integer>> beanListeners = new ArrayList<>();

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public static AppController getController() {
        return getInstance();
    }

    /** Drops the controller with its host when the main activity finishes. */
    public static synchronized void release() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.mainPage = null;
        }
        instance = null;
        mainActivity = null;
        statusBar = null;
    }

    // ---------------------------------------------------------------- host and lifecycle

    public void initialize() {
        background = false;
        busy = false;
    }

    /** Called by the home view once its page stack and overlay layer exist. */
    public void setHost(Host host) {
        mainPage = host;
        if (host != null && host.getContext() instanceof WaMainActivity) {
            mainActivity = (WaMainActivity) host.getContext();
            statusBar = mainActivity;
        }
        for (Runnable dialog : pendingDialogs) {
            handler.post(dialog);
        }
        pendingDialogs.clear();
    }

    public Host getHost() {
        return mainPage;
    }

    public Host getMainView() {
        return mainPage;
    }

    public Host getMainActivity() {
        return mainPage;
    }

    public void setShareActivity(WaShareActivity activity) {
        shareActivity = activity;
    }

    public Activity getActivity() {
        if (shareActivity != null) {
            return shareActivity;
        }
        if (mainPage != null && mainPage.getContext() instanceof Activity) {
            return (Activity) mainPage.getContext();
        }
        return mainActivity;
    }

    public Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : WaApplication.appContext;
    }

    public void setUserChanged(boolean changed) {
        userChanged = changed;
    }

    /** Clears pages, overlays and pending tasks before the app restarts through the splash. */
    public void prepareRestart() {
        handler.removeCallbacksAndMessages(null);
        dismissPopups();
        hideLoading();
        FrameLayout layer = getOverlayLayer();
        if (layer != null) {
            layer.removeAllViews();
        }
        backToMain();
        pendingGroup = null;
    }

    public void setBackground(boolean inBackground) {
        background = inBackground;
    }

    public boolean isInBackground() {
        return background;
    }

    public void onActivityPause() {
        hideSoftInput();
        dismissPopups();
    }

    // ---------------------------------------------------------------- threads

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, long delay) {
        handler.postDelayed(task, delay);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void runOnUi(Runnable task) {
        runOnUiThread(task);
    }

    public void postTask(Runnable task) {
        post(task);
    }

    public void postOnMainThread(Runnable task) {
        post(task);
    }

    public void runDelayed(Runnable task, long delay) {
        postDelayed(task, delay);
    }

    public void runOnUiThreadDelayed(Runnable task, long delay) {
        postDelayed(task, delay);
    }

    public void postTaskDelayed(Runnable task, long delay) {
        postDelayed(task, delay);
    }

    // ---------------------------------------------------------------- pages

    private PageStack getPageStack() {
        return mainPage != null ? mainPage.getPageStack() : null;
    }

    private FrameLayout getOverlayLayer() {
        return mainPage != null ? mainPage.getOverlayLayer() : null;
    }

    /** The pagers of the pages on the stack, bottom first; a left root page no longer counts. */
    private List<SlideViewPager> getPagers() {
        List<SlideViewPager> pagers = new ArrayList<>();
        PageStack stack = getPageStack();
        if (stack == null) {
            return pagers;
        }
        for (int i = 0; i < stack.getChildCount(); i++) {
            View child = stack.getChildAt(i);
            if (child instanceof SlideViewPager && !(((SlideViewPager) child).getContentView() instanceof RootPage)) {
                pagers.add((SlideViewPager) child);
            }
        }
        return pagers;
    }

    /** Pushes a page on the stack; the route hears of its attach, back presses and removal. */
    public void pushView(View view, ActivityRouter.Route route) {
        if (view == null) {
            return;
        }
        hideSoftInput();
        if (shareActivity != null) {
            shareActivity.showView(view, route instanceof ActivityRouter.Callback ? (ActivityRouter.Callback) route : null);
            return;
        }
        PageStack stack = getPageStack();
        if (stack != null) {
            stack.addPage(view, route);
        }
    }

    public void pushView(View view) {
        pushView(view, null);
    }

    public void showPage(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void showPage(View view) {
        pushView(view, null);
    }

    public void pushPage(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void pushPage(View view) {
        pushView(view, null);
    }

    public void openPage(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void openPage(View view) {
        pushView(view, null);
    }

    /** Opens the post with this id. */
    public void openPage(long legoId) {
        pushView(new GroupNotificationDetailView(getContext(), legoId, false), null);
    }

    /** Opens the group activity with this id. */
    public void openActivity(long activityId) {
        FansGroupManager.enterActivity(getContext(), (int) activityId);
    }

    public void openView(View view) {
        pushView(view, null);
    }

    public void showView(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void showView(View view) {
        pushView(view, null);
    }

    public void pushViewWithCallback(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void pushViewWithListener(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void showViewWithCallback(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void openPageForResult(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public void showFullView(View view, ActivityRouter.Route route) {
        pushView(view, route);
    }

    public boolean hasPageShowing() {
        return !getPagers().isEmpty();
    }

    /** The content of the top page, or null when none shows. */
    private View getTopPage() {
        List<SlideViewPager> pagers = getPagers();
        return pagers.isEmpty() ? null : pagers.get(pagers.size() - 1).getContentView();
    }

    /** The top page when it is a PageView, else the home view. */
    public PageView getCurrentPage() {
        View top = getTopPage();
        return top instanceof PageView ? (PageView) top : mainPage;
    }

    /** Closes the top page (or lets its route go back inside it); false when no page shows. */
    public boolean goBack() {
        return popView(true);
    }

    public boolean popView(boolean animated) {
        if (shareActivity != null) {
            return shareActivity.consumeBack();
        }
        PageStack stack = getPageStack();
        if (stack == null || !hasPageShowing()) {
            return false;
        }
        hideSoftInput();
        return stack.goBack(animated);
    }

    public boolean popView() {
        return goBack();
    }

    public boolean popPage() {
        return goBack();
    }

    public boolean closePage() {
        return goBack();
    }

    public boolean closeTopPage() {
        return goBack();
    }

    public boolean closeTopView() {
        return goBack();
    }

    public boolean back() {
        return goBack();
    }

    public boolean finishCurrentPage() {
        return goBack();
    }

    /** Goes back count pages, then tells the callback. */
    public void goBack(ResultCallback2 callback, int count) {
        for (int i = 0; i < count; i++) {
            if (!goBack()) {
                break;
            }
        }
        if (callback != null) {
            callback.onResult(null);
        }
    }

    /** Removes the lowest page of this type and every page above it. */
    public boolean closePage(Class<?> pageClass) {
        PageStack stack = getPageStack();
        return stack != null && stack.removePageOfType(pageClass);
    }

    public boolean popView(Class<?> pageClass) {
        return closePage(pageClass);
    }

    /** Removes every page, back to the home view. */
    public void backToMain() {
        PageStack stack = getPageStack();
        if (stack != null) {
            stack.clearAll(false);
        }
    }

    /** Reloads the top page when it shows a web page. */
    public void reloadPage() {
        View top = getTopPage();
        if (top instanceof WebPageView && ((WebPageView) top).getWebView() != null) {
            ((WebPageView) top).getWebView().reload();
        }
    }

    /** Tells the listener when the view shows (attaches) and when it hides and closes (detaches). */
    public void addViewStateListener(View view, final DialogCallback.Listener listener) {
        if (view == null || listener == null) {
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                listener.onHide();
                listener.onClose();
            }
        });
    }

    // ---------------------------------------------------------------- refresh

    public void refresh() {
        if (mainPage != null) {
            mainPage.refresh();
        }
    }

    public void refreshHome() {
        refresh();
    }

    public void refreshMainView() {
        refresh();
    }

    public void refreshUi() {
        refresh();
    }

    public void refreshTalkList() {
        refresh();
    }

    public void refreshUserInfo() {
        UserManager.getInstance().refreshUserInfo(false, null);
    }

    // ---------------------------------------------------------------- dialogs and overlays

    /** Shows a view as a dialog above the pages; the listener hears of its show and dismissal. */
    public void showDialog(View dialog, final DialogCallback.Listener listener) {
        if (dialog == null) {
            return;
        }
        // The dialog's confirm and cancel reach the listener, whichever layer shows it.
        final DialogCallback.Callback callback = listener == null ? null : new DialogCallback.Callback() {
            @Override
            public void onSuccess() {
                listener.onConfirm();
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        };
        if (shareActivity != null) {
            shareActivity.showOverlay(dialog, callback);
        } else {
            FrameLayout layer = getOverlayLayer();
            if (layer == null) {
                if (mainPage == null) {
                    pendingDialogs.add(() -> showDialog(dialog, listener));
                }
                return;
            }
            hideSoftInput();
            DialogCallback frame = new DialogCallback(layer.getContext());
            layer.addView(frame);
            frame.setContentView(dialog);
            if (callback != null) {
                frame.setCallback(callback);
            }
            frame.show();
        }
        if (listener != null) {
            listener.onShow();
            dialog.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    listener.onDismiss();
                }
            });
        }
    }

    public void showPopup(View popup, DialogCallback.Listener listener) {
        showDialog(popup, listener);
    }

    public void show(View view) {
        showDialog(view, null);
    }

    /** Closes the topmost dialog; false when none shows. */
    public boolean dismissDialog() {
        if (shareActivity != null) {
            return shareActivity.dismissDialog();
        }
        FrameLayout layer = getOverlayLayer();
        if (layer == null) {
            return false;
        }
        for (int i = layer.getChildCount() - 1; i >= 0; --i) {
            View child = layer.getChildAt(i);
            if (child instanceof DialogCallback && ((DialogCallback) child).getMode() == DialogCallback.Mode.DIALOG) {
                ((DialogCallback) child).dismiss();
                return true;
            }
        }
        return false;
    }

    public boolean dismiss() {
        return dismissDialog();
    }

    /** Shows a view in its own frame above the pages, as the share activity does. */
    public void showOverlay(View view, DialogCallback.Callback callback) {
        if (shareActivity != null) {
            shareActivity.showOverlay(view, callback);
            return;
        }
        FrameLayout layer = getOverlayLayer();
        if (layer == null || view == null) {
            return;
        }
        DialogCallback frame = new DialogCallback(layer.getContext());
        layer.addView(frame);
        frame.setContentView(view);
        frame.setCallback(callback);
        frame.show();
    }

    /** Closes the hot-topic panel, else a pop menu, else the topmost plain overlay. */
    public boolean closeOverlay() {
        if (hotTopicPanel != null && hotTopicPanel.getVisibility() == View.VISIBLE && hotTopicPanel.getParent() != null) {
            hotTopicPanel.hidePanel();
            return true;
        }
        if (!popMenus.isEmpty()) {
            dismissPopups();
            return true;
        }
        return overlay.closeTop();
    }

    /** Shows the pop menu at the point, or at the top right when the point is null. */
    public void showPopMenu(View menu, Point point) {
        FrameLayout layer = getOverlayLayer();
        if (layer == null || menu == null) {
            return;
        }
        dismissPopups();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (point == null) {
            params.gravity = Gravity.TOP | Gravity.END;
        } else {
            params.leftMargin = point.x;
            params.topMargin = point.y;
        }
        layer.addView(menu, params);
        popMenus.add(menu);
    }

    public void dismissPopups() {
        for (View menu : popMenus) {
            if (menu.getParent() instanceof ViewGroup) {
                ((ViewGroup) menu.getParent()).removeView(menu);
            }
        }
        popMenus.clear();
    }

    public void onGlobalTouchDown() {
        dismissPopups();
    }

    public void onUserTouchDown() {
        dismissPopups();
    }

    public void onTouchDown() {
        dismissPopups();
    }

    public void onImageSending() {
        dismissPopups();
    }

    public void prepareImageSend() {
        dismissPopups();
    }

    public void markUploadStarted() {
        dismissPopups();
    }

    public void markMessageSent() {
        dismissPopups();
    }

    public void onChatViewClosed() {
        hideSoftInput();
    }

    /** A dialog builder on the current activity, or null when none is showing. */
    public DialogBuilder createDialog() {
        Activity activity = getActivity();
        return activity == null ? null : new DialogBuilder(activity);
    }

    public DialogBuilder getDialog() {
        return createDialog();
    }

    public DialogBuilder getDialogBuilder() {
        return createDialog();
    }

    /** Shows a message with a confirm button; the button dismisses and tells the listener. */
    public DialogBuilder showConfirmDialog(String message, final DialogCallback.Listener listener) {
        final DialogBuilder dialog = new DialogBuilder(getContext());
        dialog.setMessage(message);
        // The action button closes the dialog and runs the confirm callback, which a caller may
        // set in its turn (setErrorCallback); by default it tells the listener.
        dialog.setOnConfirm(new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        showDialog(dialog, listener);
        return dialog;
    }

    public DialogBuilder showConfirm(String message, DialogCallback.Listener listener) {
        return showConfirmDialog(message, listener);
    }

    public InputDialog showInputDialog(Context context, String text, String title, DialogCallback.Listener listener) {
        InputDialog dialog = new InputDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        if (text != null) {
            dialog.setText(text);
        }
        showDialog(dialog, listener);
        return dialog;
    }

    public InputDialog showInputDialog(Context context, String text, DialogCallback.Listener listener) {
        return showInputDialog(context, text, null, listener);
    }

    public void showLoading() {
        FrameLayout layer = getOverlayLayer();
        busy = true;
        if (layer == null || loadingView != null) {
            return;
        }
        FrameLayout frame = new FrameLayout(layer.getContext());
        frame.setClickable(true);
        ProgressBar progress = new ProgressBar(layer.getContext());
        frame.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layer.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = frame;
    }

    public void hideLoading() {
        busy = false;
        if (loadingView != null && loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        loadingView = null;
    }

    /** Opens the hot-topic panel over the pages, with the topic as its hint when given. */
    public void showHotTopicPanel(WaHotTopicModel topic) {
        FrameLayout layer = getOverlayLayer();
        if (layer == null) {
            return;
        }
        if (hotTopicPanel == null) {
            hotTopicPanel = new HotTopicPanel(layer.getContext());
        }
        if (hotTopicPanel.getParent() == null) {
            layer.addView(hotTopicPanel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The room's bots wait while the panel covers it; hidePanel lets them go on.
        ChatRoomController.getInstance().pushLoading();
        hotTopicPanel.showHotTopic(topic);
    }

    /** The debug panel sits behind the passphrase check. */
    public void showDebugPanel() {
        AppEnvironment.getInstance().showTokenDialog(getContext());
    }

    /** Plain views laid over the pages, closed top first. */
    public class Overlay {
        private final List<View> views = new ArrayList<>();

        public void addOverlay(View view) {
            FrameLayout layer = getOverlayLayer();
            if (layer == null || view == null || view.getParent() != null) {
                return;
            }
            layer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.add(view);
        }

        public boolean removeOverlay(View view) {
            views.remove(view);
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
                return true;
            }
            return false;
        }

        boolean closeTop() {
            for (int i = views.size() - 1; i >= 0; i--) {
                if (removeOverlay(views.get(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- messages

    public void showToast(final String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(int resId) {
        showToast(getContext().getString(resId));
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showTip(String message) {
        showToast(message);
    }

    public void showEmptyTip() {
        showToast("请至少选择一个圈子");
    }

    public void showPasswordError() {
        showConfirmDialog("密码至少8位，须有大小写字母和数字，不能包含空格", null);
    }

    /** The cheer that comes with good news: the app's sound, or a short vibration. */
    public void showCongrats() {
        SoundPlayer.getInstance().playSoundOrVibrate(getContext(), 100L, null);
    }

    // ---------------------------------------------------------------- beans

    public void addBeanListener(BiCallback<Integer, Integer> listener) {
        if (listener != null && !beanListeners.contains(listener)) {
            beanListeners.add(listener);
        }
    }

    public void removeBeanListener(BiCallback<Integer, Integer> listener) {
        beanListeners.remove(listener);
    }

    /** Tells the bean listeners of a change: the delta and the new total. */
    public void updateBeans(int delta, int total) {
        for (BiCallback<Integer, Integer> listener : new ArrayList<>(beanListeners)) {
            listener.onCallback(delta, total);
        }
    }

    public void updateBeanCount(int delta, int total) {
        updateBeans(delta, total);
    }

    /** Shows the beans just earned, after the title when there is one. */
    public void showBeanReward(String title, int delta) {
        showToast((title == null ? "" : title + " ") + "聊豆 " + (delta >= 0 ? "+" : "") + delta);
    }

    public void showBeansReward(int delta, int total) {
        updateBeans(delta, total);
        showBeanReward(null, delta);
    }

    public void showBeanChange(int delta, int total) {
        showBeansReward(delta, total);
    }

    // ---------------------------------------------------------------- links and navigation

    /** Opens the url in an in-app web page; the callback hears whether it opened. */
    public void openUrl(String url, DialogCallback.Callback callback) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        WebPageView page = new WebPageView(getContext());
        WebPagePresenter.bind(page, null);
        page.loadUrl(url);
        pushView(page, null);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void openUrl(Context context, String url) {
        openUrl(url, null);
    }

    public void openInnerUrl(String url, DialogCallback.Callback callback) {
        openUrl(url, callback);
    }

    public void openWebPage(String url, DialogCallback.Callback callback) {
        openUrl(url, callback);
    }

    /**
     * A share link (…/share?title=&url=&content=) opens the share dialog for its page; any other
     * url opens as a web page.
     */
    public void handleUrl(String url, DialogCallback.Callback callback) {
        if (url != null && url.contains("/share")) {
            Uri uri = Uri.parse(url);
            String target = uri.getQueryParameter("url");
            if (target != null) {
                ShareManager.getInstance().shareLink(uri.getQueryParameter("title"), target, null,
                        uri.getQueryParameter("content"));
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
        }
        openUrl(url, callback);
    }

    /** Opens what a push or banner points at: a group, a post, an activity, a profile or a url. */
    public void jump(Context context, String type, String key) {
        if (type == null || key == null) {
            return;
        }
        try {
            switch (type) {
                case "group":
                    FansGroupManager.getInstance().enterGroupById(context, key);
                    break;
                case "lego":
                    pushView(new GroupNotificationDetailView(context, Long.parseLong(key), false), null);
                    break;
                case "activity":
                    FansGroupManager.enterActivity(context, Integer.parseInt(key));
                    break;
                case "profile":
                    FriendApi.openProfile(context, Integer.parseInt(key));
                    break;
                case "url":
                    openUrl(key, null);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void handleJump(Context context, String type, String key) {
        jump(context, type, key);
    }

    /** Opens the share dialog; the tag names the place it was opened from. */
    public void share(String tag) {
        EventTracker.getInstance().track(getContext(), tag);
        ShareManager.getInstance().showShareDialog(false, null);
    }

    /** Remembers the group a logged-out user wanted to join, until the login ends. */
    public void setPendingGroup(FansGroupModel group) {
        pendingGroup = group;
    }

    /** After a login, joins the group that was waiting for it. */
    public void onLoginFinished() {
        final FansGroupModel group = pendingGroup;
        pendingGroup = null;
        if (group == null || group.joined || !AppPrefs.isLogin()) {
            return;
        }
        FansGroupManager.getInstance().showJoinDialog(getContext(), group, new ResultCallback<String>() {
            @Override
            public void onResult(String error) {
                if (error != null) {
                    showToast(error);
                    return;
                }
                group.joined = true;
                showToast("加入成功~");
            }
        });
    }

    // ---------------------------------------------------------------- keyboard

    public void hideSoftInput() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void hideKeyboard() {
        hideSoftInput();
    }
}
