package cn.fenbedex.talkmoment;

/**
 * Folders of the app's own storage.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /** The app's cache folder, where compressed images are written before upload. */
    public static String getCacheDir() {
        return WaApplication.appContext.getCacheDir().getAbsolutePath();
    }
}
