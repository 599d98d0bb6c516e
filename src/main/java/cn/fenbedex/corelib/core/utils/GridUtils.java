package cn.fenbedex.corelib.core.utils;

/**
 * Cell positions in a grid filled row by row.
 */
public class GridUtils {

    /** The rows that count cells take, e.g. 9 cells in 4 columns take 3 rows. */
    public static int rowCount(int count, int columns) {
        return (count + columns - 1) / columns;
    }

    public static int rowOf(int index, int columns) {
        return index / columns;
    }

    public static int columnOf(int index, int columns) {
        return index % columns;
    }
}
