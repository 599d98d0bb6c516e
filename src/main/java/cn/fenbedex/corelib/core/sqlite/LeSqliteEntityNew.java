package cn.fenbedex.corelib.core.sqlite;

import java.util.List;

/**
 * Base of a stored model. mDbId is its row id, -1 while it is not stored. Writes run at once on
 * the calling thread; queries run on the database thread and answer on the main thread.
 */
public abstract class LeSqliteEntityNew {

    protected long mDbId = -1;

    /** The SqliteColumn field of entityClass whose index annotation is index, or null. */
    public static ColumnInfo getColumn(Class<?> entityClass, int index) {
        for (ColumnInfo column : ColumnInfo.of(entityClass)) {
            if (column.getIndex() == index) {
                return column;
            }
        }
        return null;
    }

    public static String equalSelection(SqliteField column, Object value) {
        if (value == null) {
            return column.getName() + " IS NULL";
        }
        return column.getName() + " = " + SqliteQuery.param(value);
    }

    public static String lessSelection(SqliteField column, Object value) {
        return column.getName() + " < " + SqliteQuery.param(value);
    }

    public static String largeSelection(SqliteField column, Object value) {
        return column.getName() + " > " + SqliteQuery.param(value);
    }

    /** Stores the entity as a new row and sets its db id; a refused row leaves it at -1. */
    public static void insert(LeSqliteEntityNew entity) {
        SqliteTable table = tableOf(entity);
        if (table != null) {
            table.insert(entity);
        }
    }

    /** Stores the entity as a new row and returns that row as read back, or null if refused. */
    public static LeSqliteEntityNew insertFetch(LeSqliteEntityNew entity) {
        SqliteTable table = tableOf(entity);
        if (table == null) {
            return null;
        }
        long id = table.insert(entity);
        if (id == -1) {
            return null;
        }
        List<Object> rows = table.query(SqliteTable.ID + " = " + SqliteQuery.param(id), null, true, 1);
        return rows.isEmpty() ? null : (LeSqliteEntityNew) rows.get(0);
    }

    /** Writes all stored fields into the entity's row (by db id). */
    public static void update(LeSqliteEntityNew entity) {
        SqliteTable table = tableOf(entity);
        if (table != null) {
            table.update(entity);
        }
    }

    /** Deletes the entity's row; its db id becomes -1. */
    public static void delete(LeSqliteEntityNew entity) {
        SqliteTable table = tableOf(entity);
        if (table != null) {
            table.delete(entity);
        }
    }

    /** Queries in the background; callback gets the rows (null on failure) on the main thread. */
    public static void queryAsync(Class<?> entityClass, String where, SqliteField orderBy, boolean ascending,
                                  int limit, SqliteQuery.Callback callback) {
        new SqliteQuery(entityClass, where, orderBy, ascending, limit, callback).execute();
    }

    private static SqliteTable tableOf(LeSqliteEntityNew entity) {
        return entity == null ? null : SqliteManager.getInstance().getTable(entity.getClass());
    }
}
