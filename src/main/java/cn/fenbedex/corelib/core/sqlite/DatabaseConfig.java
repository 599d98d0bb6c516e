/*
 * Describes one database file for SqliteManager. It holds the name and version passed to
 * SQLiteOpenHelper, the tables to create, upgrade and register, and an optional callback run when
 * the database opens.
 */
package cn.fenbedex.corelib.core.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * A database file: its name, version, tables and the callback run once it is open.
 */
public class DatabaseConfig {

    private final String mName;
    private final int mVersion;
    /**
     * Tables are prepared and upgraded in the order they are added.
     */
    private final List<SqliteTable> mTables = new ArrayList<>();
    /**
     * May stay null; the open handler then skips it.
     */
    private DatabaseCallback mCallback;

    public DatabaseConfig(String name, int version) {
        mName = name;
        mVersion = version;
    }

    public void setCallback(DatabaseCallback callback) {
        mCallback = callback;
    }

    public void addTable(SqliteTable table) {
        mTables.add(table);
    }

    String getName() {
        return mName;
    }

    int getVersion() {
        return mVersion;
    }

    DatabaseCallback getCallback() {
        return mCallback;
    }

    List<SqliteTable> getTables() {
        return mTables;
    }
}
