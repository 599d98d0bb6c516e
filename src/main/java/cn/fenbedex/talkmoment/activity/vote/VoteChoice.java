package cn.fenbedex.talkmoment.activity.vote;

import cn.fenbedex.talkmoment.framework.yang.recycleview.select.Selectable;

/**
 * One entry of the vote type picker: its place in the list, how many options it lets one pick
 * (-1 for any number) and its label; the checked one is the vote's type.
 */
public class VoteChoice implements Selectable {
    public int index;
    public int maxChoice;
    public String label;
    private boolean checked;

    @Override
    public boolean isSelected() {
        return checked;
    }

    @Override
    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }
}
