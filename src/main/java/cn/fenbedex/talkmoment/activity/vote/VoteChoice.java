package cn.fenbedex.talkmoment.activity.vote;

/**
 * One entry of the vote type picker: single choice (index 0) or "at most N", with its label.
 */
public class VoteChoice {
    public int index;
    public int maxChoice;
    public String label;
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
