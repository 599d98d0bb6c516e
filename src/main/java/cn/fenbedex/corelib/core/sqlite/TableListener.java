/*
 * Forwards the after-upgrade hook to onTableUpgrade after casting the table to TableBinding; any
 * other SqliteTable subclass, such as SqliteTableDefinition, throws ClassCastException there.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * SqliteTableCallback whose after-upgrade hook is onTableUpgrade.
 */
public interface TableListener extends SqliteTableCallback {

    void onTableUpgrade(SQLiteDatabase database, int oldVersion, int newVersion, TableBinding table);

    @Override
    default void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {
        onTableUpgrade(database, oldVersion, newVersion, (TableBinding) table);
    }
}
