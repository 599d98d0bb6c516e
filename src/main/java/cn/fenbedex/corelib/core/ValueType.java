package cn.fenbedex.corelib.core;

/**
 * The type of the value a setting keeps.
 */
public enum ValueType {
    BOOLEAN, INTEGER, LONG, STRING
}
