package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose hooks go to a SqliteTableCallback.
 */
public class SqliteTableDefinition extends SqliteTable {

    public SqliteTableDefinition(Class<?> entityClass, String tableName, SqliteTableCallback listener) {
        super(entityClass, tableName, listener);
    }
}
