package unnamed;

/**
 * Told when a count (such as a room's member total) changes.
 */
public interface NumChangedListener {
    void onNumChanged(long num);
}
