/*
 * Singleton, created through the holder class idiom, that owns one AppSettings with its default
 * values; refresh has an empty body.
 */
package unnamed;

public class AppSettingsManager {
    private AppSettings settings;

    private static final class SettingsHolder {
        static final AppSettingsManager INSTANCE = new AppSettingsManager();
    }

    private AppSettingsManager() {
        settings = new AppSettings();
    }

    public static AppSettingsManager getInstance() {
        return AppSettingsManager.SettingsHolder.INSTANCE;
    }

    public void refresh() {

    }
}
