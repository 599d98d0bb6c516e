/*
 * Process-wide holder of app state: a persisted version type that flips between two values and
 * notifies registered listeners, a persisted debug uid, a lazily created ChatBot and one debug
 * listener. Static helpers build a device-info JSON string from the telephony device id, a MAC
 * address and the Android ID, check permissions on old and new API levels, and construct classes
 * by reflection through a Context constructor. showTokenDialog opens a passphrase dialog. Its
 * confirm button asks a server to check the entered token, and a reply that echoes the random
 * string back flips the version on the main thread and refreshes the UI.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.debug.list.WaBaseDebugItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {

    /**
     * These are the values stored in versionTypePref; toggleVersion, putVersion and isTalkForever
     * only recognise these two.
     */
    public static int VERSION_TALKMOMENT = 0;
    public static int VERSION_TALKFOREVER = 1;
    public interface VersionListener {
        void onVersionTypeChanged(int type);
    }

    /**
     * Holder class idiom: the JVM initialises INSTANCE once, on the first getInstance call,
     * without explicit locking.
     */
    private static final class InstanceHolder {
        static final AppEnvironment INSTANCE = new AppEnvironment();
    }

    private PrefBoolean versionTypePref;
    private PrefBoolean debugUidPref;
    /**
     * In-memory copy read from the preference in the constructor; setVersionType keeps the field
     * and the preference in step.
     */
    private int versionType;
    /**
     * Listeners are never removed one by one; only reset clears them, all together.
     */
    private List<VersionListener> listeners;
    private ChatBot chatRoom;
    /**
     * Only one debug listener at a time: setDebugListener replaces it, and reset sets it to null.
     */
    DebugListener debugListener;

    private String token = "";
    private boolean debugEnabled;

    /**
     * Both preferences are built from WaApplication.appContext, so that context is used on the
     * first getInstance call.
     */
    private AppEnvironment() {
        versionTypePref = new PrefBoolean(WaApplication.appContext, "version_type", 1, 0);
        debugUidPref = new PrefBoolean(WaApplication.appContext, "debug_uid", 1, 0);
        versionType = versionTypePref.get();
        listeners = new ArrayList<>();
    }

    public static AppEnvironment getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Drops every version listener and the debug listener, but keeps the version type, the debug
     * uid and the ChatBot.
     */
    public void reset() {
        listeners.clear();
        debugListener = null;
    }

    public int getVersionType() {

        try {
            return versionType;
        } catch (Exception e) {
            return VERSION_TALKMOMENT;
        }
    }

    /**
     * Persists first, then updates the field, then notifies listeners in registration order with
     * the new value; setting the current value again does nothing. Example: from 0,
     * setVersionType(1) stores 1 and each listener receives 1.
     */
    public void setVersionType(int type) {
        if (versionType != type) {
            versionTypePref.set(type);
            versionType = type;
            for (VersionListener listener : listeners) {
                listener.onVersionTypeChanged(versionType);
            }
        }
    }

    /**
     * Only swaps 0 and 1; any other stored value is left unchanged.
     */
    public void toggleVersion() {
        if (versionType == VERSION_TALKMOMENT) {
            setVersionType(VERSION_TALKFOREVER);
        } else if (versionType == VERSION_TALKFOREVER) {
            setVersionType(VERSION_TALKMOMENT);
        }
    }

    /**
     * Adds a "version" key only for the two known types; any other value leaves the object
     * unchanged.
     */
    public void putVersion(JSONObject jsonObject) throws JSONException {
        if (versionType == VERSION_TALKMOMENT) {
            jsonObject.put("version", "talkmoment");
        } else if (versionType == VERSION_TALKFOREVER) {
            jsonObject.put("version", "talkforever");
        }
    }

    /**
     * Created on the first call and reused afterwards; reset does not drop it.
     */
    public ChatBot getChatRoom() {
        if (chatRoom == null) {
            chatRoom = new ChatBot();
        }
        return chatRoom;
    }

    public void addVersionListener(VersionListener listener) {
        listeners.add(listener);
    }

    /**
     * Looks up a public constructor that takes one Context and calls it. On any of the four caught
     * reflective exceptions it logs and returns null, so callers must handle a null result.
     */
    public static <T> T createInstance(Class<T> clazz, Context context) {
        T instance = null;
        try {
            Constructor<T> constructor = clazz.getConstructor(Context.class);
            instance = constructor.newInstance(context);
        } catch (InvocationTargetException e) {
            DebugLog.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            DebugLog.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            DebugLog.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            DebugLog.log("dev +++ exception " + e);
            e.printStackTrace();
        }

        return instance;
    }

    public boolean isTalkForever() {
        return versionType == VERSION_TALKFOREVER;
    }

    public void setDebugUid(int uid) {
        debugUidPref.set(uid);
    }

    public int getDebugUid() {
        return debugUidPref.get();
    }

    public void setDebugListener(DebugListener listener) {
        debugListener = listener;
    }

    /**
     * Does nothing until a listener is set, or after reset.
     */
    public void dispatchDebugItem(WaBaseDebugItem item) {
        if (debugListener == null) return;
        debugListener.onDebugItem(item);
    }

    /**
     * From API 23 it calls Context.checkSelfPermission by reflection and treats 0
     * (PERMISSION_GRANTED) as granted; any reflective failure counts as not granted. Older
     * releases ask PackageManager for this package's grant instead.
     */
    public static boolean hasPermission(Context context, String permission) {
        int sysCode = Build.VERSION.SDK_INT;
        if (sysCode >= 23) {
            try {
                Class contextCompat = Class.forName("android.content.Context");
                Method checkPermission = contextCompat.getMethod("checkSelfPermission", new Class[]{String.class});
                int result = ((Integer)checkPermission.invoke(context, new Object[]{permission})).intValue();
                return result == 0;
            } catch (Exception e) {
                return false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            return pm.checkPermission(permission, context.getPackageName()) == 0;
        }
    }

    /**
     * The "mac" key holds whatever getMacAddress2 returns. device_id falls through three sources
     * in order: the telephony id, but only if READ_PHONE_STATE is granted and the id is non-empty;
     * then the MAC; then the Android ID. Example: without the phone permission and with an empty
     * MAC, device_id is the Android ID. Any exception returns null instead of a JSON string.
     */
    public static String buildDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = null;
            if(hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                deviceId = manager.getDeviceId();
            }

            String mac = getMacAddress2(context);
            json.put("mac", mac);
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = mac;
            }

            if(TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }

            json.put("device_id", deviceId);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Below API 23 only the Wi-Fi manager is asked. From 23 on, the address of a wlan0 or eth0
     * interface is preferred, and the Wi-Fi manager is the fallback when that gives null or empty.
     */
    public static String getMacAddress2(Context context) {
        if(context == null) {
            return "";
        } else if(Build.VERSION.SDK_INT < 23) {
            return getWifiMac(context);
        } else {
            String eth = getEthernetMac();
            return TextUtils.isEmpty(eth)?getWifiMac(context):eth;
        }
    }

    /**
     * Takes the first interface named wlan0 or eth0. If that interface has no hardware address, it
     * returns null without trying the others. Bytes {0x0A, 0xB1} give "0A:B1:", which is trimmed
     * to "0A:B1" and then lowercased to "0a:b1". Formatter prints a Byte with %X as unsigned, so
     * 0xB1 becomes B1 rather than a negative value.
     */
    @TargetApi(9)
    private static String getEthernetMac() {
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();

            while(true) {
                NetworkInterface nif;
                do {
                    if(!e.hasMoreElements()) {
                        return null;
                    }

                    nif = (NetworkInterface)e.nextElement();
                } while(!"wlan0".equals(nif.getName()) && !"eth0".equals(nif.getName()));

                byte[] macBytes = nif.getHardwareAddress();
                if(macBytes == null || macBytes.length == 0) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                byte[] bytes = macBytes;
                int length = macBytes.length;

                for(int i = 0; i < length; ++i) {
                    byte b = bytes[i];
                    res1.append(String.format("%02X:", new Object[]{Byte.valueOf(b)}));
                }

                if(res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }

                // Lowercasing uses the default locale.
                return res1.toString().toLowerCase(Locale.getDefault());
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns an empty string when the context is null, ACCESS_WIFI_STATE is not granted or the
     * lookup throws; otherwise it returns whatever WifiInfo reports.
     */
    private static String getWifiMac(Context context) {
        if(context == null) {
            return "";
        } else {
            try {
                WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if(!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                    return "";
                } else {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    return info.getMacAddress();
                }
            } catch (Throwable t) {
                return "";
            }
        }
    }


    public void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }

    /**
     * The dialog callbacks are empty; the whole outcome is handled inside TokenInputView's confirm
     * button.
     */
    public void showTokenDialog(Context context) {
        TokenInputView inputView = new TokenInputView(context);

        AppController.getInstance().showDialog(inputView, new DialogCallback.Listener() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Vertical stack of a title, a single-line token field and a confirm button, each centred
     * horizontally within a fixed 280dp width.
     */
    class TokenInputView extends DialogBuilder {

        /**
         * Used as the token field's horizontal padding and again as extra height below the button.
         */
        private int padding = LayoutUtil.dp(16);
        private int width = LayoutUtil.dp(280);

        private TextView titleView;
        private EditText tokenInput;
        private CustomButton confirmButton;

        public TokenInputView(@NonNull Context context) {
            super(context);

            titleView = new TextView(context);
            titleView.setText("请输入口令");
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(getResources().getColor(R.color.k_txt_color_3));
            titleView.setTextSize(16);
            addView(titleView);

            tokenInput = new EditText(context);
            tokenInput.setTextColor(getResources().getColor(R.color.k_txt_color_9));
            tokenInput.setPadding(padding, 0, padding, 0);
            tokenInput.setGravity(Gravity.CENTER);
            tokenInput.setHint("口令");
            tokenInput.setTextSize(16);
            tokenInput.setSingleLine(true);
            tokenInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            tokenInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addView(tokenInput);

            confirmButton = new CustomButton(context);
            confirmButton.setText("确定");
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The signed string is token + timestamp + echo string, in that order, and all
                    // three are also sent as query parameters. Example: token "abc", time 1000 and
                    // echo "qwert" sign "abc1000qwert".
                    final String token = tokenInput.getText().toString();
                    final String echoStr = CryptoUtils.randomString(5);
                    long mTimestamp = System.currentTimeMillis();
                    String signature = CryptoUtils.sign(token + mTimestamp + echoStr);

                    String url = "https://host.example/authorizer/check/token?";
                    url +=  "token=" + token + "&echostr=" + echoStr + "&mTimestamp=" + mTimestamp + "&signature=" + signature;

                    // The callback's work that touches the UI (the toasts and the version flip) is
                    // posted to the main thread.
                    HttpClient.get(url, new HttpClient.HttpCallback() {
                        @Override
                        public void onResult(Exception exception, final String success) {
                            try {
                                // Network errors and empty bodies return silently, with no toast.
                                if (exception != null || success == null) {
                                    return;
                                }
                                JSONObject jsonObject = new JSONObject(success);
                                int errNo = jsonObject.optInt("err_no");
                                if (errNo != 0) {
                                    AppController.getInstance().postOnMainThread(new DelayedTask() {
                                        @Override
                                        public void run() {
                                            AppController.getInstance().showToast("口令验证错误");
                                        }
                                    });

                                    return;
                                }
                                String tokenStr = jsonObject.getString("result");
                                // Success needs err_no 0 and a result equal to this click's echo
                                // string; any other result does nothing, and a missing result
                                // throws JSONException, which is only printed. On success the
                                // version flips, which persists it and notifies listeners, and
                                // then the UI is refreshed.
                                if (tokenStr.equals(echoStr)) {
                                    AppController.getInstance().postOnMainThread(new DelayedTask() {
                                        @Override
                                        public void run() {
                                            AppController.getInstance().showToast("口令验证成功");
                                            AppEnvironment.getInstance().toggleVersion();
                                            AppController.getInstance().refreshUi();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            addView(confirmButton);
        }

        /**
         * Width is fixed at 280dp whatever the parent offers. Height is the children's measured
         * heights plus 16dp: children measuring 40, 50 and 48dp give 154dp.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.setSize(titleView, width, LayoutUtil.dp(40));
            LayoutUtil.setSize(tokenInput, width, LayoutUtil.dp(50));
            confirmButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int totalHeight = titleView.getMeasuredHeight() + tokenInput.getMeasuredHeight() + confirmButton.getMeasuredHeight() + padding;
            setMeasuredDimension(width, totalHeight);
        }

        /**
         * Children are stacked from the top with no gaps, so the padding counted in onMeasure ends
         * up as empty space below the button.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutUtil.setPosition(titleView, (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2, 0);
            int currentY = 0;
            currentY += titleView.getMeasuredHeight();
            LayoutUtil.setPosition(tokenInput, (getMeasuredWidth() - tokenInput.getMeasuredWidth()) / 2, currentY);
            currentY += tokenInput.getMeasuredHeight();
            LayoutUtil.setPosition(confirmButton, (getMeasuredWidth() - confirmButton.getMeasuredWidth()) / 2, currentY);
        }
    }

}
