package unnamed;

/**
 * An entry of a paged or timed list: its time, and the value lists sort and page by.
 */
public interface Item {
    long getTime();

    long getSortValue();
}
