package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * A badge the user earned; its title picks the icon.
 */
public class BadgeModel extends WaJSONModel {

    @JsonField(name = "title")
    private String title;

    public String getTitle() {
        return title;
    }
}
