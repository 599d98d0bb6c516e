/*
 * Maps entity fields to SQLite columns by reflection. The column list for a class is built once by
 * of() and cached; each ColumnInfo then writes its field into ContentValues (put), reads it back
 * from a Cursor (read) and gives its SQL type for table creation. A lookup index from one of four
 * annotations orders the columns and lets LeSqliteEntityNew.getColumn find a field by number.
 */
package cn.fenbedex.corelib.core.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One stored field of an entity: the column of the same name, its SQL type and lookup index.
 */
public class ColumnInfo implements SqliteColumnRef {

    /**
     * Only fields whose declared type is in this list become columns; of() skips all others.
     */
    private static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(String.class,
            long.class, Long.class, int.class, Integer.class, short.class, Short.class,
            boolean.class, Boolean.class, double.class, Double.class, float.class, Float.class,
            byte[].class);

    /**
     * Cache per entity class; filled under the class lock in of(), so each class is scanned once.
     */
    private static final Map<Class<?>, List<ColumnInfo>> sColumns = new HashMap<>();

    private final Field mField;
    private final int mIndex;

    private ColumnInfo(Field field, int index) {
        mField = field;
        mIndex = index;
    }

    @Override
    public String getName() {
        return mField.getName();
    }

    int getIndex() {
        return mIndex;
    }

    boolean isUnique() {
        return mField.isAnnotationPresent(SqliteUnique.class);
    }

    /**
     * long, int, short and boolean fields and their boxed types all fall through to INTEGER.
     */
    String getSqlType() {
        Class<?> type = mField.getType();
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    void put(ContentValues values, Object entity) throws IllegalAccessException {
        Object value = mField.get(entity);
        String name = getName();
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, matching read(), which turns any nonzero value into
            // true.
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(name, ((Number) value).doubleValue());
        } else {
            // Long, Integer and Short remain here and are widened to long, e.g. a Short 7 is
            // stored as 7L.
            values.put(name, ((Number) value).longValue());
        }
    }

    void read(Cursor cursor, Object entity) throws IllegalAccessException {
        int column = cursor.getColumnIndex(getName());
        // A cursor without this column leaves the field as it was.
        if (column < 0) {
            return;
        }
        Class<?> type = mField.getType();
        Object value;
        if (cursor.isNull(column)) {
            // A NULL cannot be set into a primitive field, so that field keeps its current value;
            // boxed fields get null.
            if (type.isPrimitive()) {
                return;
            }
            value = null;
        } else if (type == String.class) {
            value = cursor.getString(column);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(column);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(column);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(column);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(column) != 0;
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(column);
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(column);
        } else {
            // Only byte[] reaches this branch, because of() admits no other type.
            value = cursor.getBlob(column);
        }
        mField.set(entity, value);
    }

    /**
     * The columns of an entity class: its instance fields and those of its superclasses below
     * LeSqliteEntityNew, of a supported type, neither transient nor SqliteTransient. Columns with
     * a lookup index come first in index order, the others in declaration order.
     */
    static synchronized List<ColumnInfo> of(Class<?> entityClass) {
        List<ColumnInfo> columns = sColumns.get(entityClass);
        if (columns != null) {
            return columns;
        }
        columns = new ArrayList<>();
        // Walks from the entity class up to its superclasses, so subclass fields are collected
        // before inherited ones. The walk stops at the base entity class or Object.
        for (Class<?> c = entityClass; c != null && c != LeSqliteEntityNew.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(SqliteTransient.class) || !TYPES.contains(field.getType())) {
                    continue;
                }
                // Lets put and read reach private fields.
                field.setAccessible(true);
                columns.add(new ColumnInfo(field, indexOf(field)));
            }
        }
        // Unindexed columns sort as Integer.MAX_VALUE. Collections.sort is stable, so they keep
        // their collected order after the indexed ones. For example, a(index 2), b(none), c(index
        // 0) becomes c, a, b.
        Collections.sort(columns, new Comparator<ColumnInfo>() {
            @Override
            public int compare(ColumnInfo a, ColumnInfo b) {
                return Integer.compare(a.mIndex < 0 ? Integer.MAX_VALUE : a.mIndex,
                        b.mIndex < 0 ? Integer.MAX_VALUE : b.mIndex);
            }
        });
        sColumns.put(entityClass, columns);
        return columns;
    }

    private static int indexOf(Field field) {
        // A lookup index counts only on a field also marked SqliteColumn; otherwise the other
        // annotations are ignored.
        if (!field.isAnnotationPresent(SqliteColumn.class)) {
            return -1;
        }
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            return column.index();
        }
        ColumnIndex columnIndex = field.getAnnotation(ColumnIndex.class);
        if (columnIndex != null) {
            return columnIndex.index();
        }
        SqliteColumnOrder columnOrder = field.getAnnotation(SqliteColumnOrder.class);
        if (columnOrder != null) {
            return columnOrder.order();
        }
        SqliteOrder order = field.getAnnotation(SqliteOrder.class);
        if (order != null) {
            // SqliteOrder's order wins when it is set to 0 or more; otherwise value is used. For
            // example, @SqliteOrder(3) gives 3 because order defaults to -1.
            return order.order() >= 0 ? order.order() : order.value();
        }
        return -1;
    }
}
