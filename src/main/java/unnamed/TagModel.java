package unnamed;

/**
 * A topic a user can follow: its id and the value sent when following it.
 */
public class TagModel {
    public long id;
    public String value;

    /** Tags are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof TagModel && ((TagModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
