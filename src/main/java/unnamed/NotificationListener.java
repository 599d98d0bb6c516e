package unnamed;

import java.util.ArrayList;

/**
 * Receives the group notifications of one type as they arrive.
 */
public interface NotificationListener {
    void onNotifications(ArrayList<NotificationItem> items);
}
