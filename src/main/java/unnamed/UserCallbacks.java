package unnamed;

/**
 * UserListeners under the name WaFansGroupHeaderView uses.
 */
public class UserCallbacks {

    public interface AvatarListener extends UserListeners.AvatarListener {
    }
}
