package unnamed;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide publish/subscribe bus: registered receivers get every posted event through
 * messageEventBack, on the posting thread. Its Listener is also the callback type of the
 * socket.io client (SocketClient.on/off).
 */
public class EventBus {
    /** A socket event callback; args are the event's decoded arguments (JSONObject, String…). */
    public interface Listener extends Emitter.Listener {
        void onEvent(Object... args);

        @Override
        default void call(Object... args) {
            onEvent(args);
        }
    }

    /** The name some callers give a Listener. */
    public interface EventCallback extends Listener {
    }

    private static final EventBus sInstance = new EventBus();

    private final List<MessageEventListener> receivers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return sInstance;
    }

    public void register(MessageEventListener receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregister(MessageEventListener receiver) {
        receivers.remove(receiver);
    }

    public void post(Object event) {
        for (MessageEventListener receiver : new ArrayList<>(receivers)) {
            receiver.messageEventBack(event);
        }
    }
}
