package cn.fenbedex.talkmoment.card_feature.task;

/**
 * One day of the weekly sign-in calendar: whether it is signed, the beans it gives (the reward
 * score) and its day number (its 1-based place in the week).
 */
public class SigninDay {

    private boolean signed;
    private int rewardScore;
    private int index;

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setRewardScore(int rewardScore) {
        this.rewardScore = rewardScore;
    }

    /** The beans of the day: its reward score. */
    public int getBean() {
        return rewardScore;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The day number: its place in the week. */
    public int getDay() {
        return index;
    }
}
