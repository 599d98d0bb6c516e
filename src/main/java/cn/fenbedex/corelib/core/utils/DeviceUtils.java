/*
 * Reads device identifiers from Build, Settings.Secure, the Bluetooth adapter, the current Wi-Fi
 * connection and the telephony service. The three Build getters return the field as it is. The
 * context getters go through nonNull, so a null value or missing service comes back as "". The
 * Bluetooth and telephony getters also turn a SecurityException into "".
 */
package cn.fenbedex.corelib.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's identifiers for the device report. A value the system withholds (missing
 * permission or hardware) comes back as an empty string.
 */
public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAndroidId(Context context) {
        return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** The Bluetooth adapter's address. */
    public static String getBluetooth(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The default adapter is null on a device without Bluetooth.
            return adapter == null ? "" : nonNull(adapter.getAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The BSSID of the Wi-Fi access point the device is connected to. */
    public static String getWifiInfo(Context context) {
        WifiInfo info = wifiInfo(context);
        // info is null when the WifiManager is unavailable; the BSSID is returned exactly as the
        // system gives it.
        return info == null ? "" : nonNull(info.getBSSID());
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        // Returned as the system gives it, without trimming any quotes around the name.
        return info == null ? "" : nonNull(info.getSSID());
    }

    public static String getImei(Context context) {
        TelephonyManager tm = telephony(context);
        // The try covers getDeviceId, which throws SecurityException when the phone-state
        // permission is missing.
        try {
            return tm == null ? "" : nonNull(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            // getLine1Number may also yield null, e.g. when the SIM holds no number, and that
            // becomes "".
            return tm == null ? "" : nonNull(tm.getLine1Number());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiInfo wifiInfo(Context context) {
        // Taken from the application context, so the WifiManager is not tied to an activity's
        // lifetime.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The one place where null becomes "" for every context getter above.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
