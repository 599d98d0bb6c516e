package unnamed;

/**
 * The paged list source under the name the category page uses; see {@link DataProvider}.
 */
public class Pager<M> extends DataProvider<M> {
}
