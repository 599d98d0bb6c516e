/*
 * One process-wide holder of the app's Resources: getResources returns whatever setResources last
 * stored, which is null before start-up sets it or after it is cleared.
 */
package unnamed;

import android.content.res.Resources;

/**
 * Holds the app's Resources, set at start-up.
 */
public class ResourcesHolder {
    private static final ResourcesHolder instance = new ResourcesHolder();

    private Resources resources;

    public static ResourcesHolder getInstance() {
        return instance;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }
}
