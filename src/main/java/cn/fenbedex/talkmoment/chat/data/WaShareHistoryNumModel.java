package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * The share count the server keeps for one shared item (by its id).
 */
public class WaShareHistoryNumModel extends WaJSONModel {

    @JsonField(name = "id")
    public long id;

    @JsonField(name = "num")
    public int num;
}
