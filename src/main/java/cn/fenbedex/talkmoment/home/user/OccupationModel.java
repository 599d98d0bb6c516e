package cn.fenbedex.talkmoment.home.user;

/**
 * A career of the picker's list (profile/user/career/list); one of them is checked. Two are
 * equal when their ids are.
 */
public class OccupationModel extends CareerModel {

    private boolean selected;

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
