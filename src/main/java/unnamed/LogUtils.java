package unnamed;

/**
 * The debug log under the name ChatRoomManager uses; see {@link Logger2}.
 */
public class LogUtils extends Logger2 {
}
