package unnamed;

/**
 * Holds the DataProvider listener under the name CombinedDataProvider uses.
 */
public class DataSource {

    public interface Callback<M> extends DataListener.Listener<M> {
    }
}
