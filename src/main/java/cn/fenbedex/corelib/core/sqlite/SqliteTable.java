/*
 * Maps one entity class to one SQLite table. prepare builds or widens the table from
 * ColumnInfo.of. insert, update, delete and query then read and write rows through the helper in
 * mHelper. Writes turn the entity into ContentValues through values. Reads build a new entity per
 * row with its no-argument constructor and fill it column by column. entity.mDbId ties an object
 * to its row: insert and query set it, and delete resets it to -1.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A table that stores one LeSqliteEntityNew class: row id "_id" (the entity's db id) and one column
 * per stored field (see ColumnInfo). Its callback's hooks run as SqliteTableCallback says.
 */
public abstract class SqliteTable {

    /**
     * Autoincrement primary key; update and delete match rows by it in "_id = ?", and query copies
     * it back into mDbId.
     */
    static final String ID = "_id";

    private final Class<?> mEntityClass;
    private final String mTableName;
    final SqliteTableCallback mCallback;
    /**
     * The constructor leaves this null, yet every row method reads it, so it has to be assigned
     * before insert, update, delete or query.
     */
    SQLiteOpenHelper mHelper;

    protected SqliteTable(Class<?> entityClass, String tableName, SqliteTableCallback callback) {
        mEntityClass = entityClass;
        mTableName = tableName;
        mCallback = callback;
    }

    public Class<?> getEntityClass() {
        return mEntityClass;
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * Creates the table when missing, adds the columns it lacks and the unique indexes.
     */
    void prepare(SQLiteDatabase db) {
        List<ColumnInfo> columns = ColumnInfo.of(mEntityClass);
        // IF NOT EXISTS leaves an existing table as it is, so a table made from an older entity
        // keeps its old column set until the checks below.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo column : columns) {
            sql.append(", ").append(column.getName()).append(' ').append(column.getSqlType());
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + mTableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        // Columns are only added, never dropped or retyped; the index name is table_column, and IF
        // NOT EXISTS lets prepare run again on every open.
        for (ColumnInfo column : columns) {
            if (!existing.contains(column.getName())) {
                db.execSQL("ALTER TABLE " + mTableName + " ADD COLUMN " + column.getName() + " " + column.getSqlType());
            }
            if (column.isUnique()) {
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + mTableName + "_" + column.getName()
                        + " ON " + mTableName + " (" + column.getName() + ")");
            }
        }
    }

    /** Inserts the entity and gives it the new row id; -1 when the row is refused (e.g. unique). */
    long insert(LeSqliteEntityNew entity) {
        // SQLiteDatabase.insert reports a refused row as -1 instead of throwing, so mDbId keeps
        // its old value in that case.
        long id = mHelper.getWritableDatabase().insert(mTableName, null, values(entity));
        if (id != -1) {
            entity.mDbId = id;
        }
        return id;
    }

    void update(LeSqliteEntityNew entity) {
        // Matched on _id alone; an entity whose mDbId names no row updates nothing.
        mHelper.getWritableDatabase().update(mTableName, values(entity), ID + " = ?",
                new String[]{String.valueOf(entity.mDbId)});
    }

    void delete(LeSqliteEntityNew entity) {
        mHelper.getWritableDatabase().delete(mTableName, ID + " = ?", new String[]{String.valueOf(entity.mDbId)});
        // -1 is the same value insert returns for a refused row, marking the entity as having no
        // row.
        entity.mDbId = -1;
    }

    /**
     * Rows matching where (values in it as SqliteQuery.param gives them), ordered by orderBy when
     * given, at most limit rows when limit is above 0.
     */
    ArrayList<Object> query(String where, SqliteField orderBy, boolean ascending, int limit) {
        List<String> args = new ArrayList<>();
        // Whatever bind adds to args becomes the selection arguments below; a null or empty where
        // leaves both empty and selects every row.
        String selection = where == null || where.isEmpty() ? null : SqliteQuery.bind(where, args);
        // E.g. a field named time with ascending false gives "time DESC".
        String order = orderBy == null ? null : orderBy.getName() + (ascending ? " ASC" : " DESC");
        Cursor cursor = mHelper.getReadableDatabase().query(mTableName, null, selection,
                args.toArray(new String[0]), null, null, order, limit > 0 ? String.valueOf(limit) : null);
        ArrayList<Object> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor; a reflective failure is rethrown below as
                // IllegalStateException carrying the class name.
                LeSqliteEntityNew entity = (LeSqliteEntityNew) mEntityClass.getDeclaredConstructor().newInstance();
                entity.mDbId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
                for (ColumnInfo column : ColumnInfo.of(mEntityClass)) {
                    column.read(cursor, entity);
                }
                rows.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + mEntityClass.getName() + " from a row", e);
        } finally {
            // Closed on every path, including the rethrow above.
            cursor.close();
        }
        return rows;
    }

    private ContentValues values(LeSqliteEntityNew entity) {
        ContentValues values = new ContentValues();
        try {
            for (ColumnInfo column : ColumnInfo.of(mEntityClass)) {
                column.put(values, entity);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
