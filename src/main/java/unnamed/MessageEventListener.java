package unnamed;

/**
 * Receives what is posted on the app's event bus ({@link EventBus}, also reached as
 * {@link MessageEventBus} and {@link MessageEventDispatcher}): picked images as
 * {@link MessageEvent}s, picture results as a path or a (session, path) pair.
 */
public interface MessageEventListener {
    void messageEventBack(Object event);
}
