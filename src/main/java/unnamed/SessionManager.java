package unnamed;

/**
 * Keeps the session in {@link SessionHolder}: dropped when the user logs out or the main
 * activity finishes.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void clear() {
        SessionHolder.session = null;
    }

    public void release() {
        clear();
    }
}
