/*
 * Each method passes its argument to one StringUtils helper and returns that result unchanged;
 * isActivityDestroyed and isActivityFinishing run the same isContextInvalid check, and
 * isActionBlocked and shouldBlock both run isBlocked.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;

/**
 * The same helpers as {@link StringUtils}, under the names some callers use.
 */
public class JsonUtil extends StringUtils {

    /**
     * Returns whatever parseArray gives for the text, including for empty or malformed text.
     */
    public static JSONArray toJsonArray(String text) {
        return parseArray(text);
    }

    public static boolean isActivityDestroyed(Context context) {
        return isContextInvalid(context);
    }

    public static boolean isActivityFinishing(Context context) {
        return isContextInvalid(context);
    }

    public static boolean isNetworkDown(Context context) {
        return isOffline(context);
    }

    public static boolean isActionBlocked(Context context) {
        return isBlocked(context);
    }

    public static boolean shouldBlock(Context context) {
        return isBlocked(context);
    }
}
