/*
 * Private state with no accessors: paused starts false, enabled true, and items is an empty array.
 */
package unnamed;

import org.json.JSONArray;

public class AppSettings {
    private boolean paused = false;

    private boolean enabled = true;

    private JSONArray items = new JSONArray();
}
