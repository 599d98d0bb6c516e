package cn.fenbedex.corelib.core;

/**
 * The type of the value a setting keeps.
 */
public enum SettingType {
    BOOLEAN, INTEGER, LONG, STRING
}
