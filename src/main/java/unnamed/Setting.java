/*
 * Wraps one SharedPreferences key with a type code fixed at construction; typeCode picks the code
 * from the type's name or, failing that, from the default value's class. Every read goes through
 * getAll, falls back to the default when the key is absent, and converts the stored object with
 * toLong or toBoolean, so a value stored under another type still reads. set converts its argument
 * to the declared type and writes it with apply. All instances share one lazily opened file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fenbedex.corelib.core.SettingType;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.WaApplication;

/**
 * One typed value kept in the app's settings file (the one SpProvider names). The default is
 * returned until a value is set. Values are stored as the declared type: a string, int, long or
 * boolean.
 */
public class Setting {
    static final int TYPE_STRING = 0;
    static final int TYPE_INT = 1;
    static final int TYPE_LONG = 2;
    static final int TYPE_BOOLEAN = 3;

    /**
     * Shared by all settings and opened once in prefs; prefs is synchronized, so two threads can't
     * both create it.
     */
    private static SharedPrefsFile file;

    private final Context context;
    private final int type;
    private final String key;
    private final Object defaultValue;

    public Setting(SettingType type, String key, Object defaultValue) {
        // Public constructors pass a null context, so prefs falls back to the application context.
        this(null, typeCode(String.valueOf(type), defaultValue), key, defaultValue);
    }

    public Setting(ValueType type, String key, Object defaultValue) {
        this(null, typeCode(String.valueOf(type), defaultValue), key, defaultValue);
    }

    protected Setting(Context context, int type, String key, Object defaultValue) {
        this.context = context;
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * The name prefix wins over the default: a type named INT… gives TYPE_INT even with a String
     * default. With an unrecognised name, a default of 5L gives TYPE_LONG, 5 or 2.5 gives
     * TYPE_INT, and null gives TYPE_STRING.
     */
    private static int typeCode(String name, Object defaultValue) {
        name = name.toUpperCase();
        if (name.startsWith("BOOL")) return TYPE_BOOLEAN;
        if (name.startsWith("LONG")) return TYPE_LONG;
        if (name.startsWith("INT")) return TYPE_INT;
        if (name.startsWith("STR")) return TYPE_STRING;
        if (defaultValue instanceof Boolean) return TYPE_BOOLEAN;
        if (defaultValue instanceof Long) return TYPE_LONG;
        if (defaultValue instanceof Number) return TYPE_INT;
        return TYPE_STRING;
    }

    private static synchronized SharedPreferences prefs(Context context) {
        Context c = context != null ? context : WaApplication.appContext;
        if (file == null) {
            // The file SpProvider names after the app's package (cn_fenbedex_talkmoment_sp).
            file = new SharedPrefsFile(c.getPackageName().replace(".", "_") + "_sp");
        }
        return file.getPreferences(c);
    }

    /** Clears every setting (used on logout). */
    public static void clearAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    private Object read() {
        // Reading through getAll avoids the ClassCastException that a typed getter throws when the
        // stored type differs from the declared one.
        Object value = prefs(context).getAll().get(key);
        return value == null ? defaultValue : value;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        try {
            // Strings are parsed after trimming: " 42 " gives 42, while "abc" or null gives 0.
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).longValue() != 0;
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    public int getInt() {
        // Narrowing keeps the low 32 bits, so a stored long beyond the int range wraps.
        return (int) toLong(read());
    }

    public long getLong() {
        return toLong(read());
    }

    public boolean getBoolean() {
        return toBoolean(read());
    }

    public String getString() {
        Object value = read();
        return value == null ? null : value.toString();
    }

    /** The value as the declared type (String, Integer, Long or Boolean). */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        switch (type) {
            case TYPE_INT:
                return (T) Integer.valueOf(getInt());
            case TYPE_LONG:
                return (T) Long.valueOf(getLong());
            case TYPE_BOOLEAN:
                return (T) Boolean.valueOf(getBoolean());
            default:
                return (T) getString();
        }
    }

    public void set(Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        switch (type) {
            case TYPE_INT:
                editor.putInt(key, (int) toLong(value));
                break;
            case TYPE_LONG:
                editor.putLong(key, toLong(value));
                break;
            case TYPE_BOOLEAN:
                editor.putBoolean(key, toBoolean(value));
                break;
            default:
                // A null value is stored as a removal, so the next read returns the default again.
                editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public void setValue(Object value) {
        set(value);
    }
}
