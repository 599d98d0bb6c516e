package unnamed;

/**
 * A view or helper that holds resources until the page or activity it belongs to goes away;
 * HomeManager releases those registered for a context.
 */
public interface Releasable {
    void release();
}
