// Stand-in for the socket.io client that the app bundles under this name: hands on to
// io.socket:socket.io-client, whose Socket it wraps. Callbacks run on the client's event thread.
// A connection that disconnect() closes stays closed; the next connect() opens a new one with the
// same listeners (socket.io-client's manager, reopened at once, can lose the new connection to
// the old one's late close).
package unnamed;

import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

public class SocketClient {
    private final String url;
    private final List<Map.Entry<String, EventBus.Listener>> listeners = new ArrayList<>();
    private volatile Socket socket;

    SocketClient(String url) throws URISyntaxException {
        this.url = url;
        socket = open();
    }

    private Socket open() throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // Straight over a WebSocket, with no polling connection to upgrade from.
        options.transports = new String[]{WebSocket.NAME};
        Socket opened = IO.socket(url, options);
        for (Map.Entry<String, EventBus.Listener> entry : listeners) {
            opened.on(entry.getKey(), entry.getValue());
        }
        return opened;
    }

    public synchronized void connect() {
        socket.connect();
    }

    public synchronized void disconnect() {
        socket.disconnect();
        try {
            socket = open();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void on(String event, EventBus.Listener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(event, listener));
        socket.on(event, listener);
    }

    public synchronized void off(String event, EventBus.Listener listener) {
        listeners.removeIf(entry -> entry.getKey().equals(event) && entry.getValue() == listener);
        socket.off(event, listener);
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }
}
