package unnamed;

/**
 * The debug log under the name ChatListContainer uses; see {@link Logger2}.
 */
public class LogUtil extends Logger2 {

    public static void logTag(String tag, String message) {
        log(tag, message);
    }
}
