package unnamed;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.AppPrefs;

/**
 * A device position as the app reports it to the server.
 */
public class LocationInfo {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long time;

    public LocationInfo(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
    }

    /** {uid, latitude, longitude, accuracy, time} as JSON text: the logged-in user's position. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", AppPrefs.getUid());
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);
            json.put("time", time);
        } catch (JSONException e) {
            // Finite numbers are always accepted.
        }
        return json.toString();
    }
}
