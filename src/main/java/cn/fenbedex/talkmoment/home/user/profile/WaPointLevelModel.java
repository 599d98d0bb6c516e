package cn.fenbedex.talkmoment.home.user.profile;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * The user's points level (points_level of the profile request).
 */
public class WaPointLevelModel extends WaJSONModel {

    @JsonField(name = "level")
    public int mLevel;

    @JsonField(name = "points")
    public int mPoints;
}
