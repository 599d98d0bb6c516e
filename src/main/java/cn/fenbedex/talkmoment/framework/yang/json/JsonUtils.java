package cn.fenbedex.talkmoment.framework.yang.json;

import org.json.JSONArray;

/**
 * Small conversions of org.json values.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The array's items as strings; null gives an empty array. */
    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.optString(i);
        }
        return result;
    }
}
