/*
 * Maps a member title from the JSON fields type, name and level and picks its display color. Type
 * "award" always gets its own color, whatever the level. Otherwise level 100 and levels 1 to 6
 * each have a color, and any other level falls back to the level-1 color. isCalc is true only for
 * type "calc", and a null type makes it false and uses the level colors.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

public class WaMemberTitleModel extends WaJSONModel {
    @JsonField(key = "type")
    public String mType;

    @JsonField(key = "name")
    public String mTitle;

    @JsonField(key = "level")
    public int mLevel;

    public boolean isCalc() {
        return "calc".equals(mType);
    }

    public int getColor() {
        if ("award".equals(mType)) {
            return 0xFFB395EF;
        } else {
            switch (mLevel) {
                case 100: {
                    return 0xFFF3BF20;
                }
                case 1: {
                    return 0xFF8DB5EF;
                }
                case 2: {
                    return 0xFF6CD9A3;
                }
                case 3: {
                    return 0xFFFF988A;
                }
                case 4: {
                    return 0xFF61B8F2;
                }
                case 5: {
                    return 0xFFF3A277;
                }
                case 6: {
                    return 0xFFEE63B0;
                }
            }
            return 0xFF8DB5EF;
        }
    }
}
