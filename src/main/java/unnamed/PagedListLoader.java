package unnamed;

/**
 * A SearchDataProvider whose query is a URL and a keyword; search starts the list again for them.
 */
public class PagedListLoader<M> extends SearchDataProvider<M> {

    public void search(String url, String keyword) {
        reload(url, keyword);
    }

    /** Subclasses keep url and keyword for their loader; the list then loads again. */
    public void reload(String url, String keyword) {
        clear();
        refresh();
    }
}
