package unnamed;

import java.util.ArrayList;

/**
 * A DataProvider for search results paged by offset: the cursor starts at 0 and moves on by the
 * number of items each page brought.
 */
public class SearchDataProvider<M> extends DataProvider<M> {

    @Override
    protected long getStartIndex() {
        return 0;
    }

    @Override
    protected long nextCursor(long current, ArrayList<M> page) {
        return current + page.size();
    }
}
