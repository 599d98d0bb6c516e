/*
 * Adapts UserListeners to the method names ChatView implements.
 */
package unnamed;

/**
 * UserListeners under the names ChatView implements.
 */
public class UserObservers {

    public interface BlockListener extends UserListeners.BlockListener {
        void onBlockStateChanged(boolean blocked);

        /**
         * Routes the UserManager callback to onBlockStateChanged, so implementers write only that
         * method.
         */
        @Override
        default void onBlockChanged(boolean blocked) {
            onBlockStateChanged(blocked);
        }
    }

    public interface ActiveListener extends UserListeners.StatusListener {
    }
}
