package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose hooks go to a TableUpgradeListener.
 */
public class SimpleTableBinding extends TableBinding {

    public SimpleTableBinding(Class<?> entityClass, String tableName, TableUpgradeListener listener) {
        super(entityClass, tableName, listener);
    }
}
