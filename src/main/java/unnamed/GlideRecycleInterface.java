package unnamed;

/**
 * A list card that holds loaded images until its list releases it.
 */
public interface GlideRecycleInterface {

    /** Drops the card's image requests and bitmaps. */
    void release();
}
