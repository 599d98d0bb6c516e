package unnamed;

/**
 * A PageLoader under the name some providers use.
 */
public abstract class PageFetcher<M> extends PageLoader<M> {
}
