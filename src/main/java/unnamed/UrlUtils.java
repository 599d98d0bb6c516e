package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.CoreConfig;

/**
 * The app's channel and version as the requests report them, the URLs of the bot session and
 * recommendation feeds, and the form image URLs from the server are loaded in.
 */
public class UrlUtils {

    /** Host of image paths the server gives without one. */
    private static final String IMAGE_HOST = "http://image.example/";

    private static String channel = "";
    private static String versionName = "";
    private static int versionCode;

    public static void setChannel(String value) {
        channel = value == null ? "" : value;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setVersionName(String value) {
        versionName = value == null ? "" : value;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setVersionCode(int value) {
        versionCode = value;
    }

    /** True when code is above the running version's code. */
    public static boolean isNewerVersion(int code) {
        return code > versionCode;
    }

    public static boolean isDebugMode() {
        return CoreConfig.isDebug();
    }

    /** The bot session feed SessionFetcher posts the chat context to. */
    public static String getSessionUrl() {
        return HttpClient.mapUrl("https://chatbot.api.service.example/converse/bot/session/get");
    }

    /** The feed RecommendLoader posts the last message to. */
    public static String getRecommendUrl() {
        return "https://chatbot.api.service.example/converse/recommend/session/list";
    }

    /** Reports the app's first start on this device. */
    public static void recordFirstStart(String appName) {
        JSONObject request = new JSONObject();
        try {
            request.put("app", appName);
            request.put("channel", channel);
            request.put("version", versionName);
            request.put("version_code", versionCode);
            request.put("start_time", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        HttpClient.post("https://api.service.example/stats/post/user/first/start", request.toString());
    }

    // ---- image URLs

    /**
     * Gives an image URL in a loadable form: "//host/x" gets "http:", a bare path such as
     * "avatar/x.png" gets the image host; full URLs, local paths and empty values stay as they are.
     */
    public static String normalize(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        if (url.contains("://") || url.startsWith("/")) {
            return url;
        }
        return IMAGE_HOST + url;
    }

    public static String normalizeUrl(String url) {
        return normalize(url);
    }

    public static String buildImageUrl(String url) {
        return normalize(url);
    }

    public static String convertUrl(String url) {
        return normalize(url);
    }

    public static String formatImageUrl(String url) {
        return normalize(url);
    }

    public static String resolve(String url) {
        return normalize(url);
    }

    public static String resolveUrl(String url) {
        return normalize(url);
    }

    public static String toImageUrl(String url) {
        return normalize(url);
    }

    public static String toUrl(String url) {
        return normalize(url);
    }
}
