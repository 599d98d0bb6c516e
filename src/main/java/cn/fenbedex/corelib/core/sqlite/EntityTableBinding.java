package cn.fenbedex.corelib.core.sqlite;

/**
 * A table whose hooks go to a TableListener.
 */
public class EntityTableBinding extends TableBinding {

    public EntityTableBinding(Class<?> entityClass, String tableName, TableListener listener) {
        super(entityClass, tableName, listener);
    }
}
