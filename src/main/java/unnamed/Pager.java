package unnamed;

/**
 * The paged list source under the name the category page uses; the category list is asked by
 * offset, so it pages as {@link SearchDataProvider} does.
 */
public class Pager<M> extends SearchDataProvider<M> {
}
