package cn.fenbedex.talkmoment.framework.share;

import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteOrder;

/**
 * An entry of the share history: what was shared, and its share counts from the server as JSON.
 */
public class WaShareHistoryModel extends LeSqliteEntityNew {

    @SqliteColumn
    @SqliteOrder(order = 0)
    public long mShareId;

    @SqliteColumn
    @SqliteOrder(order = 1)
    public String mTitle;

    /** The counts, as JsonMapper writes a WaShareHistoryNumModel. */
    @SqliteColumn
    @SqliteOrder(order = 2)
    public String mNumData;
}
