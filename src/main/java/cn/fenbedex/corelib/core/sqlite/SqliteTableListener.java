/*
 * Lets a listener implement onTableCreated instead of onUpgradeTable; the default forwards each
 * after-upgrade call there unchanged, skipping the base onMigrate route.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * SqliteTableCallback whose after-upgrade hook is onTableCreated.
 */
public interface SqliteTableListener extends SqliteTableCallback {

    void onTableCreated(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table);

    @Override
    default void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {
        onTableCreated(database, oldVersion, newVersion, table);
    }
}
