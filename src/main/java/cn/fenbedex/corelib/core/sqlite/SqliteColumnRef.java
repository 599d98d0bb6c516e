package cn.fenbedex.corelib.core.sqlite;

/**
 * A column that selections and orderings name.
 */
public interface SqliteColumnRef extends SqliteField {
}
