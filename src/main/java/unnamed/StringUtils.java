package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.utils.ObjectUtils;
import cn.fenbedex.talkmoment.WaApplication;

/**
 * The app's everyday helpers, over the core library's StringUtils (its isEmpty) and ObjectUtils:
 * empty checks, JSON parsing of server bodies and their
 * {err_no, err_msg} / {error:{err_code, err_msg}} envelopes, toasts, the clipboard, the soft
 * keyboard, the network state, and the click guards (fast repeated taps, and taps that end a
 * swipe of the drawer or of a page).
 */
public class StringUtils extends cn.fenbedex.corelib.core.utils.StringUtils {

    /** Taps closer together than this count as one. */
    private static final long FAST_CLICK_INTERVAL = 500;
    /** How long after a swipe or a page scroll a tap is still taken as part of it. */
    private static final long SWIPE_BLOCK_INTERVAL = 500;

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

    private static final Random random = new Random();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The times below are -1 until the first tap, swipe or page scroll. */
    private static long lastClickTime = -1;
    private static long lastRowClickTime = -1;
    private static int lastSwipeDistance;
    private static long lastSwipeTime = -1;
    private static long lastPageScrollTime = -1;

    /** Runs one step of {@link #runSequentially}; the step reports through callback when done. */
    public interface StepCallback {
        void onStep(Object data, ErrorCallback callback, int index);
    }

    // ---- empty checks (isEmpty itself is the core library's)

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean anyEmpty(String[] texts) {
        return isEmpty((CharSequence[]) texts);
    }

    public static boolean isAnyEmpty(String[] texts) {
        return anyEmpty(texts);
    }

    public static String getText(TextView textView) {
        return textView.getText().toString();
    }

    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** The first http or https link in text, or null. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    // ---- JSON

    /** The text as a JSON object, or null when it is not one. */
    public static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject parseObject(String text) {
        return parseJson(text);
    }

    public static JSONObject parseJsonObject(String text) {
        return parseJson(text);
    }

    public static JSONObject toJsonObject(String text) {
        return parseJson(text);
    }

    /** The text as a JSON array, or null when it is not one. */
    public static JSONArray parseArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray parseJsonArray(String text) {
        return parseArray(text);
    }

    public static JSONArray toJSONArray(String text) {
        return parseArray(text);
    }

    public static boolean isJson(String text) {
        return ObjectUtils.isJsonObject(text);
    }

    public static boolean isValidJson(String text) {
        return isJson(text);
    }

    public static boolean isJsonObject(String text) {
        return isJson(text);
    }

    public static boolean isJsonMessage(String text) {
        return isJson(text);
    }

    /**
     * The server's error message in a response, or null when the response reports none:
     * {error:{err_msg}} or a non-zero err_no with its err_msg (the err_no itself when the message
     * is empty).
     */
    public static String getErrorMessage(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            String message = error.optString("err_msg");
            return isEmpty(message) ? String.valueOf(error.optInt("err_code")) : message;
        }
        int errNo = response.optInt("err_no", 0);
        if (errNo != 0) {
            String message = response.optString("err_msg");
            return isEmpty(message) ? String.valueOf(errNo) : message;
        }
        return null;
    }

    public static String getErrorMsg(JSONObject response) {
        return getErrorMessage(response);
    }

    /** True for a body that is a JSON object reporting no error. */
    public static boolean isSuccess(String body) {
        JSONObject response = parseJson(body);
        return response != null && getErrorMessage(response) == null;
    }

    public static boolean isSuccessResponse(String body) {
        return isSuccess(body);
    }

    // ---- toasts, clipboard, keyboard

    public static void showToast(String message) {
        showToast(WaApplication.appContext, message);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, false);
    }

    /** Shows message in a toast, a long one when longDuration is set; from any thread. */
    public static void showToast(Context context, final String message, final boolean longDuration) {
        if (context == null || message == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static void copyText(Context context, String label, String text) {
        copyToClipboard(context, label, text);
    }

    /** The text on the clipboard, or null when it holds none. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static void showSoftInput(View view) {
        ObjectUtils.showKeyboard(view);
    }

    public static void showKeyboard(View view) {
        showSoftInput(view);
    }

    public static Bitmap getResourceBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    // ---- context and network state

    /** True when context is missing or belongs to an activity that is finishing or destroyed. */
    public static boolean isContextInvalid(Context context) {
        if (context == null) {
            return true;
        }
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null || base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    public static boolean isContextDestroyed(Context context) {
        return isContextInvalid(context);
    }

    /** 1 on wifi, 0 on a mobile network, -1 with no connection. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : -1;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected(WaApplication.appContext);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isOffline(Context context) {
        return !isNetworkConnected(context);
    }

    public static boolean isNetworkUnavailable(Context context) {
        return isOffline(context);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // ---- click guards

    /** True for a tap that follows the previous one too closely; records the tap otherwise. */
    public static synchronized boolean isFastClick() {
        boolean fast = isSoonAfter(lastClickTime);
        lastClickTime = fast ? lastClickTime : SystemClock.elapsedRealtime();
        return fast;
    }

    private static boolean isSoonAfter(long last) {
        return last >= 0 && SystemClock.elapsedRealtime() - last < FAST_CLICK_INTERVAL;
    }

    public static boolean isFastDoubleClick() {
        return isFastClick();
    }

    /**
     * The guard of list and pager rows: true for a row tap that follows the previous one too
     * closely. It keeps its own time, apart from isFastClick, which the rows' listeners ask next.
     */
    public static synchronized boolean shouldIgnoreClick() {
        boolean fast = isSoonAfter(lastRowClickTime);
        lastRowClickTime = fast ? lastRowClickTime : SystemClock.elapsedRealtime();
        return fast;
    }

    /** Records the horizontal distance of a finished drawer gesture. */
    public static synchronized void recordSwipe(int distance) {
        lastSwipeDistance = distance;
        lastSwipeTime = SystemClock.elapsedRealtime();
    }

    /** Records that a stacked page is being scrolled (swiped back). */
    public static synchronized void recordShown(View pager) {
        lastPageScrollTime = SystemClock.elapsedRealtime();
    }

    /**
     * True for a tap that is really the end of a swipe: the last drawer gesture moved further
     * than the touch slop, or a page was scrolling, just before it.
     */
    public static synchronized boolean isBlocked(Context context) {
        long now = SystemClock.elapsedRealtime();
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        boolean swiped = lastSwipeTime >= 0 && lastSwipeDistance > touchSlop
                && now - lastSwipeTime < SWIPE_BLOCK_INTERVAL;
        return swiped || (lastPageScrollTime >= 0 && now - lastPageScrollTime < SWIPE_BLOCK_INTERVAL);
    }

    public static boolean shouldBlockClick(Context context) {
        return isBlocked(context);
    }

    public static boolean interceptClick(Context context) {
        return isBlocked(context);
    }

    public static boolean shouldIgnoreClick(Context context) {
        return isBlocked(context);
    }

    // ---- sequencing

    /**
     * Runs step once for each item, in order, each after the previous one reported completion.
     * The first error ends the run; done gets it, or null after the last item.
     */
    public static void runSequentially(final StepCallback step, final ErrorCallback done, final List<?> items) {
        runStep(step, done, items, 0);
    }

    private static void runStep(final StepCallback step, final ErrorCallback done, final List<?> items, final int index) {
        if (items == null || index >= items.size()) {
            if (done != null) {
                done.onComplete(null);
            }
            return;
        }
        step.onStep(items.get(index), new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {
                if (e != null) {
                    if (done != null) {
                        done.onComplete(e);
                    }
                    return;
                }
                runStep(step, done, items, index + 1);
            }
        }, index);
    }

    /** True when text is missing or holds only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
