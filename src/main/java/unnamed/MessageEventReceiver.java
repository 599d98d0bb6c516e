package unnamed;

/**
 * A {@link MessageEventListener} under the name ChatView implements.
 */
public interface MessageEventReceiver extends MessageEventListener {
}
