package cn.fenbedex.corelib.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hooks of a table: onCreate each time the table is ready in a newly opened database; on a version
 * change onUpgrade before and onUpgradeTable after its columns are brought up to the entity. The
 * listeners of the other names route onUpgradeTable to their own hook (here: onMigrate).
 */
public interface SqliteTableCallback {
    void onCreate(SQLiteDatabase database);

    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    default void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {
        onMigrate(database, oldVersion, newVersion, table);
    }

    default void onMigrate(SQLiteDatabase database, int oldVersion, int newVersion, SqliteTable table) {
    }
}
