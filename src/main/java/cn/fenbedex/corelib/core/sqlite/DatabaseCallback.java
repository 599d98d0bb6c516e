package cn.fenbedex.corelib.core.sqlite;

/**
 * Called once a database is open and all its tables are ready.
 */
public interface DatabaseCallback {
    void invoke();
}
