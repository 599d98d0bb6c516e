package unnamed;

/**
 * A PageLoader under the name some providers use.
 */
public abstract class PagedLoader<M> extends PageLoader<M> {
}
