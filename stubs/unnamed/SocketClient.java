// Stand-in for the socket.io client that the app bundles under this name: hands on to
// io.socket:socket.io-client, whose Socket it wraps. Callbacks run on the client's event thread.
package unnamed;

import io.socket.client.Socket;

public class SocketClient {
    private final Socket socket;

    SocketClient(Socket socket) {
        this.socket = socket;
    }

    public void connect() {
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void on(String event, EventBus.Listener listener) {
        socket.on(event, listener);
    }

    public void off(String event, EventBus.Listener listener) {
        socket.off(event, listener);
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }
}
