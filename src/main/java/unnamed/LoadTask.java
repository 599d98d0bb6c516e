package unnamed;

/**
 * One request of UserInfoLoader for a user key; force skips the cached answer.
 */
public class LoadTask {

    /**
     * Hears a UserInfoLoader request; getKey (or getTag) names the listener's owner. Every
     * listener gets the answer for the key it asked, so it checks that key itself.
     */
    public interface LoadListener {
        default String getKey() {
            return getTag();
        }

        default String getTag() {
            return null;
        }

        void onLoaded(String key, UserInfo info);

        default void onError() {
            onFailed();
        }

        default void onFailed() {
        }
    }

    private final UserInfoLoader loader;
    private final String key;
    private boolean force;

    LoadTask(UserInfoLoader loader, String key) {
        this.loader = loader;
        this.key = key;
    }

    public LoadTask setForce(boolean force) {
        this.force = force;
        return this;
    }

    public void load(LoadListener listener) {
        loader.request(key, force, listener);
    }

    public void start(LoadListener listener) {
        load(listener);
    }

    public void addListener(LoadListener listener) {
        load(listener);
    }
}
