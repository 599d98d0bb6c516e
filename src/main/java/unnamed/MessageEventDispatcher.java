package unnamed;

/**
 * The app's event bus under the name LabChatView uses; it is {@link EventBus}.
 */
public class MessageEventDispatcher {

    public static EventBus getInstance() {
        return EventBus.getInstance();
    }
}
