package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose hooks go to a SqliteTableCallback.
 */
public class SqliteEntityTable extends SqliteTable {

    public SqliteEntityTable(Class<?> entityClass, String tableName, SqliteTableCallback listener) {
        super(entityClass, tableName, listener);
    }
}
