package cn.fenbedex.talkmoment.framework.yang.json;

import java.util.Observable;

/**
 * Base of the models whose fields JsonMapper fills from, and writes to, JSON by their JsonField keys.
 * Views showing a model observe it for changes.
 */
public class WaJSONModel extends Observable {
}
