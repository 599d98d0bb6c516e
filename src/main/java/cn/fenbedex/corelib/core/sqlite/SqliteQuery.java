package cn.fenbedex.corelib.core.sqlite;

import android.database.SQLException;
import android.util.Log;

import java.util.List;

/**
 * A query on one entity's table, run on the database thread; its callback gets the rows on the
 * main thread. Values in where clauses are written by param and bound as parameters.
 */
public class SqliteQuery {

    public interface Callback {
        void onResult(List result);
    }

    private final Class<?> mEntityClass;
    private final String mWhere;
    private final SqliteField mOrderBy;
    private final boolean mAscending;
    private final int mLimit;
    private final Callback mCallback;

    public SqliteQuery(Class<?> entityClass, String where, SqliteField orderBy, boolean ascending, int limit,
                       Callback callback) {
        mEntityClass = entityClass;
        mWhere = where;
        mOrderBy = orderBy;
        mAscending = ascending;
        mLimit = limit;
        mCallback = callback;
    }

    public void execute() {
        SqliteManager.getInstance().execute(this);
    }

    /** Runs the query; null when the table is unknown or the query fails. */
    List run() {
        SqliteTable table = SqliteManager.getInstance().getTable(mEntityClass);
        if (table == null) {
            return null;
        }
        try {
            return table.query(mWhere, mOrderBy, mAscending, mLimit);
        } catch (SQLException e) {
            Log.e("SqliteQuery", "query on " + table.getTableName() + " failed", e);
            return null;
        }
    }

    void deliver(List result) {
        if (mCallback != null) {
            mCallback.onResult(result);
        }
    }

    /** A value inside a where clause: ?'text' with its quotes doubled, NULL for null. */
    static String param(Object value) {
        if (value == null) {
            return "NULL";
        }
        String text = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        return "?'" + text.replace("'", "''") + "'";
    }

    /**
     * Turns each ?'text' of where into a plain ? and adds its text to args; quoted literals of the
     * clause stay as they are.
     */
    static String bind(String where, List<String> args) {
        StringBuilder sql = new StringBuilder();
        int n = where.length();
        int i = 0;
        while (i < n) {
            char c = where.charAt(i);
            boolean isParam = c == '?' && i + 1 < n && where.charAt(i + 1) == '\'';
            if (c != '\'' && !isParam) {
                sql.append(c);
                i++;
                continue;
            }
            StringBuilder text = new StringBuilder();
            int j = isParam ? i + 2 : i + 1;
            while (j < n) {
                char d = where.charAt(j);
                if (d == '\'') {
                    if (j + 1 < n && where.charAt(j + 1) == '\'') {
                        text.append(d);
                        j += 2;
                        continue;
                    }
                    break;
                }
                text.append(d);
                j++;
            }
            if (isParam) {
                sql.append('?');
                args.add(text.toString());
            } else {
                sql.append(where, i, Math.min(j + 1, n));
            }
            i = j + 1;
        }
        return sql.toString();
    }
}
