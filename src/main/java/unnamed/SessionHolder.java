package unnamed;

/**
 * Holds the current session, which the activities drop when they finish; see
 * {@link SessionManager}.
 */
public class SessionHolder {
    public static Object session;
}
