package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * A career the profile can hold, sent to the server by its id.
 */
public class CareerModel extends WaJSONModel {

    @JsonField(name = "id")
    protected int id;

    @JsonField(name = "name")
    protected String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
