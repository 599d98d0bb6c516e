package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose hooks go to a SqliteTableListener.
 */
public class DefaultSqliteTable extends SqliteTable {

    public DefaultSqliteTable(Class<?> entityClass, String tableName, SqliteTableListener listener) {
        super(entityClass, tableName, listener);
    }
}
