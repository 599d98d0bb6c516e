/*
 * Gives a SqliteColumn field its lookup index; ColumnInfo.indexOf checks this annotation first
 * among four.
 */
package cn.fenbedex.corelib.core.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lookup index of a SqliteColumn field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    int index();
}
