package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.talkmoment.chat.list.CardCategoryColors;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

/**
 * A career of the picker's list (profile/user/career/list), with the field it belongs to as its
 * tag, coloured like that category; one of them is checked. Two are equal when their ids are.
 */
public class OccupationModel extends CareerModel {

    @JsonField(name = "tag")
    private String tag;

    private boolean selected;

    public String getTag() {
        return tag;
    }

    public int getColor() {
        return CardCategoryColors.getInstance().getAccentColor(tag);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CareerModel && ((CareerModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
