package cn.fenbedex.corelib.core;

/**
 * Marks a class whose members are found by name at run time and must keep their names.
 */
public interface INoProGuard {
}
