package unnamed;

import android.content.Context;

/**
 * A typed preference in the app's settings file, opened through the given context. typeCode:
 * 0 string, 1 int, 2 long, 3 boolean.
 */
public class PrefBoolean extends Setting {

    public PrefBoolean(Context context, String key, int typeCode, Object defaultValue) {
        super(context, typeCode, key, defaultValue);
    }

    /** The value as the declared type. */
    public <T> T get() {
        return getValue();
    }

    public void setString(String value) {
        set(value);
    }
}
