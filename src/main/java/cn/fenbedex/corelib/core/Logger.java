package cn.fenbedex.corelib.core;

/**
 * The debug log under the name some callers use; see {@link DebugLog}.
 */
public class Logger extends DebugLog {
}
