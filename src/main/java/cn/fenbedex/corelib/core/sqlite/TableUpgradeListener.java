/*
 * Adds an onUpgradeTable overload taking a TableBinding, and the SqliteTable version calls it.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * SqliteTableCallback whose after-upgrade hook is onUpgradeTable.
 */
public interface TableUpgradeListener extends SqliteTableCallback {

    void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, TableBinding table);

    @Override
    default void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {
        // The cast selects the TableBinding overload; without it this call would resolve to itself
        // and recurse.
        onUpgradeTable(database, oldVersion, newVersion, (TableBinding) table);
    }
}
