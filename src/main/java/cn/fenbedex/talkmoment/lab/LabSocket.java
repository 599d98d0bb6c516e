/*
 * Wraps one socket client for the lab chat and keeps it bound to the signed-in user. On
 * construction it connects to the URL held in a preference, and it cycles the connection whenever
 * the user id changes. Each "connect" event registers the user once per connection and replays the
 * last "enter" payload. In the foreground it also reports app start and fetches a server address
 * into the preference, which is read when the client is created. Listeners added through
 * addListener are recorded so onDestroy can detach them; untracked ones are not.
 */
package cn.fenbedex.talkmoment.lab;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.EventBus;
import unnamed.HttpClient;
import unnamed.LifecycleDispatcher;
import unnamed.PrefBoolean;
import unnamed.SocketClient;
import unnamed.SocketClientFactory;
import unnamed.StringUtils;
import unnamed.UserManager;

public class LabSocket implements LifecycleDispatcher.Listener {
    /**
     * Records an event and listener pair so onDestroy can call off for exactly what addListener
     * attached.
     */
    class ListenerEntry {
        String event;
        EventBus.Listener listener;

        public ListenerEntry(String event, EventBus.Listener listener) {
            this.event = event;
            this.listener = listener;
        }
    }

    private SocketClient socket;
    /**
     * True once the user is registered on the current connection. The "disconnect" handler clears
     * it so the next "connect" registers again.
     */
    private boolean connected = false;
    /**
     * The last "enter" payload sent, replayed after each registration; onDestroy clears it.
     */
    private JSONObject pendingEnterData;
    private ArrayList<ListenerEntry> listeners = new ArrayList<>();
    private PrefBoolean socketUrlCache;

    public LabSocket() {
        socketUrlCache = new PrefBoolean(WaApplication.sContext, "lab_socket_cache_url", 0, "http://ws.service.example:31179");
        connectSocket();
        // Cycling the connection lets the "connect" handler run again, so registration uses the
        // new uid.
        UserManager.getInstance().addUserIdListener(new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer newUid) {
                socket.disconnect();
                socket.connect();
            }
        });
    }

    /**
     * A malformed URL throws URISyntaxException, which is only logged, and socket stays null; this
     * is why the lifecycle methods check for null.
     */
    private void connectSocket() {
        try {
            socket = SocketClientFactory.create(socketUrlCache.getValue());
            socket.on("connect", new EventBus.Listener() {
                @Override
                public void onEvent(Object... args) {
                    LabManager.logDebug("kai on connect");
                    enterRoomIfReady();
                    // App start is reported and the address refreshed only while the app is in the
                    // foreground.
                    if (!AppController.getInstance().isInBackground()) {
                        LabManager.getInstance().reportAppStart();
                        fetchServerAddress();
                    }
                }
            });
            socket.connect();
            socket.on("disconnect", new EventBus.Listener() {
                @Override
                public void onEvent(Object... args) {
                    LabManager.logDebug("kai on disconnect");
                    connected = false;
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when the uid is 0. A JSON response with a non-empty "address" is stored with the
     * http scheme prefixed. Anything else leaves the cached URL unchanged.
     */
    private void fetchServerAddress() {
        int uid = AppPrefs.getUid();
        if (uid == 0) {
            return;
        }

        String address = "https://api.service.example/arena/server/address/get?uid=" + uid;
        HttpClient.fetch(address, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception exception, String jsonString) {
                JSONObject result = StringUtils.parseJsonObject(jsonString);
                if (result == null) {
                    return;
                }

                String newAddress = result.optString("address");
                if (StringUtils.isEmpty(newAddress)) {
                    return;
                }

                socketUrlCache.setValue("http://" + newAddress);
            }
        });
    }

    /**
     * Sets connected before registering, so the "connect" handler and LabManager.enterRoom cannot
     * register twice on one connection. It needs a logged-in user with a non-zero uid.
     */
    public void enterRoomIfReady() {
        if (connected) {
            return;
        }

        int uid = AppPrefs.getUid();
        if (uid == 0 || !AppPrefs.isLogin()) {
            return;
        }

        connected = true;
        LabManager.getInstance().registerUser(uid);
        TalkManager.getInstance().release();
        if (pendingEnterData != null) {
            emit("enter", pendingEnterData);
        }
    }

    public SocketClient getClient() {
        return socket;
    }

    public void emitText(String msg, String data) {
        socket.emit(msg, data);
    }

    /**
     * Remembering "enter" here lets enterRoomIfReady rejoin the same room after a reconnect.
     */
    public void emit(String msg, JSONObject data) {
        LabManager.logDebug("kai ++++ emit " + msg);
        if ("enter".equals(msg)) {
            pendingEnterData = data;
        }
        socket.emit(msg, data);
    }

    public void addListener(String event, EventBus.Listener listener) {
        LabManager.logDebug("kai on registerListener " + event);
        listeners.add(new ListenerEntry(event, listener));
        socket.on(event, listener);
    }

    public void removeListener(String event, EventBus.Listener listener) {
        // Every entry with this event and the same listener instance is dropped, so duplicates
        // added earlier all go.
        listeners.removeIf(entry -> entry.event.equals(event) && entry.listener == listener);
        socket.off(event, listener);
    }

    @Override
    public void onStart() {
        if (socket != null) {
            LabManager.logDebug("kai ++++ tryToRegisterUser start");
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
        if (socket != null) {
            LabManager.logDebug("kai ++++ tryToRegisterUser stop ");
        }
    }

    /**
     * Detaches only tracked listeners and forgets the room to rejoin; untracked listeners such as
     * LabManager's "message" handler stay attached.
     */
    @Override
    public void onDestroy() {
        if (socket != null) {
            LabManager.logDebug("kai ++++ tryToRegisterUser destroy ");
            for (ListenerEntry entry : listeners) {
                socket.off(entry.event, entry.listener);
            }
            pendingEnterData = null;
            listeners.clear();
        }
    }

    public void addUntrackedListener(String event, EventBus.Listener listener) {
        socket.on(event, listener);
    }
}
