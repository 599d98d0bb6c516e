/*
 * Holds the name and address of one place plus a selection flag, implementing Selectable so
 * select-aware list rows can read and toggle it; the fields stay null or false until set.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

public class LocationModel implements Selectable {

    private boolean selected;
    private String name;
    private String address;

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
