package unnamed;

/**
 * A result posted on the event bus: type is the request type that asked for it (one of
 * WaPictureSelectActivity's REQUEST_ codes) and path the file it produced.
 */
public class MessageEvent {
    public int type;
    public String path;
}
