package unnamed;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * The switches that decide how much media the app loads: the data saver and danmaku settings
 * the user sets (kept in preferences), and whether the device is on wifi (told by
 * NetWorkStateReceiver). Large images, full-size covers and video auto-play need wifi; the data
 * saver forces thumbnails and stops auto-play.
 */
public class FeatureSwitch {

    private static FeatureSwitch instance;

    private final PrefBoolean dataSaver;
    private final PrefBoolean danmaku;
    private volatile boolean wifiActive = true;

    private FeatureSwitch() {
        dataSaver = new PrefBoolean(WaApplication.appContext, "feature_data_saver", 3, false);
        danmaku = new PrefBoolean(WaApplication.appContext, "feature_danmaku", 3, true);
    }

    public static synchronized FeatureSwitch getInstance() {
        if (instance == null) {
            instance = new FeatureSwitch();
        }
        return instance;
    }

    public boolean isDataSaverEnabled() {
        return dataSaver.getBoolean();
    }

    public void setDataSaverEnabled(boolean enabled) {
        dataSaver.set(enabled);
    }

    public boolean isSaveDataMode() {
        return isDataSaverEnabled();
    }

    /** Covers are shown as thumbnails whatever the network. */
    public boolean isForceThumb() {
        return isDataSaverEnabled();
    }

    public boolean isDanmakuEnabled() {
        return danmaku.getBoolean();
    }

    public void setDanmakuEnabled(boolean enabled) {
        danmaku.set(enabled);
    }

    public void setWifiActive(boolean active) {
        wifiActive = active;
    }

    /** True on a metered (mobile) network. */
    public boolean isTrafficNetwork() {
        return !wifiActive;
    }

    public boolean isLargeImageEnabled() {
        return wifiActive;
    }

    /** Full-size covers may be loaded; off the wifi the thumbnail is used. */
    public boolean isThumbEnabled() {
        return wifiActive;
    }

    public boolean isEnabled() {
        return isThumbEnabled();
    }

    public boolean isAutoPlayEnabled() {
        return wifiActive && !isDataSaverEnabled();
    }

    public boolean isVideoAutoPlayEnabled() {
        return isAutoPlayEnabled();
    }
}
