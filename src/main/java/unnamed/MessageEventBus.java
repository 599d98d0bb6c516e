package unnamed;

/**
 * The app's event bus under the name the chat views use; it is {@link EventBus}.
 */
public class MessageEventBus {

    public static EventBus getInstance() {
        return EventBus.getInstance();
    }
}
