package cn.fenbedex.talkmoment.framework.yang.json;

/**
 * Base of the models whose fields JsonMapper fills from, and writes to, JSON by their JsonField keys.
 */
public class WaJSONModel {
}
