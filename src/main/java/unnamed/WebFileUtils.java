package unnamed;

import android.content.Context;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * The folders a web page's caches and storage are kept in, and the scripts shipped in assets.
 */
public class WebFileUtils {

    public static String getAppCachePath() {
        return WaApplication.appContext.getDir("webview_cache", Context.MODE_PRIVATE).getPath();
    }

    public static String getDatabasePath() {
        return WaApplication.appContext.getDir("webview_database", Context.MODE_PRIVATE).getPath();
    }

    public static String readAsset(Context context, String name) {
        return AssetUtils.readText(context, name);
    }
}
