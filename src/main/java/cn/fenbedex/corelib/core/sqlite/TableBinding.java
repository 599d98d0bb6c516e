package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose listeners receive it as a TableBinding.
 */
public abstract class TableBinding extends SqliteTable {

    protected TableBinding(Class<?> entityClass, String tableName, SqliteTableCallback callback) {
        super(entityClass, tableName, callback);
    }
}
