package cn.fenbedex.corelib.core.utils;

/**
 * Integer division helpers.
 */
public class MathUtils {

    /** The whole part of a / b, e.g. 9 / 4 gives 2. */
    public static int quotient(int a, int b) {
        return a / b;
    }

    /** What is left of a after b's whole part, e.g. 9 and 4 give 1. */
    public static int remainder(int a, int b) {
        return a % b;
    }
}
