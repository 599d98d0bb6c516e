package unnamed;

import android.util.SparseIntArray;

/**
 * The unread counts of the home tabs (AppController.TAB_*): a page updates its tab's count, a
 * negative count clears the badge.
 */
public class TabBadge {

    private static final SparseIntArray counts = new SparseIntArray();

    public static synchronized void update(int tab, int count) {
        if (count < 0) {
            counts.delete(tab);
        } else {
            counts.put(tab, count);
        }
    }
}
