package unnamed;

/**
 * A PageLoader under the name some providers use.
 */
public abstract class HistoryLoader<M> extends PageLoader<M> {
}
