package cn.fenbedex.talkmoment.debug.list;

/**
 * An entry of the debug list, handed to AppEnvironment's debug listener when chosen.
 */
public class WaBaseDebugItem {
}
