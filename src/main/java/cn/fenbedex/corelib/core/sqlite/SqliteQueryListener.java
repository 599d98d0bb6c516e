package cn.fenbedex.corelib.core.sqlite;

/**
 * Holder of the query result callback under this name.
 */
public interface SqliteQueryListener {

    interface ListResultListener extends SqliteQuery.Callback {
    }
}
