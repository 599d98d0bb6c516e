/*
 * Holds a user's points in one group as plain fields filled by setters, one pair per kind: the
 * current score and its delta. getScore is the only reader here and returns the total.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * A user's points in a group (points_center), each with the change since the last look.
 */
public class ScoreInfo {
    private int popScore;
    private int energyScore;
    private int ugcScore;
    private int creativeScore;
    private int auditScore;
    private int totalScore;
    /**
     * Each delta field pairs with the score of the same prefix above and is set on its own, so
     * setting a score leaves its delta unchanged.
     */
    private int popScoreDelta;
    private int energyScoreDelta;
    private int ugcScoreDelta;
    private int creativeScoreDelta;
    private int auditScoreDelta;
    private int totalScoreDelta;

    public void setPopScore(int popScore) {
        this.popScore = popScore;
    }

    public void setEnergyScore(int energyScore) {
        this.energyScore = energyScore;
    }

    public void setUgcScore(int ugcScore) {
        this.ugcScore = ugcScore;
    }

    public void setCreativeScore(int creativeScore) {
        this.creativeScore = creativeScore;
    }

    public void setAuditScore(int auditScore) {
        this.auditScore = auditScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setPopScoreDelta(int delta) {
        this.popScoreDelta = delta;
    }

    public void setEnergyScoreDelta(int delta) {
        this.energyScoreDelta = delta;
    }

    public void setUgcScoreDelta(int delta) {
        this.ugcScoreDelta = delta;
    }

    public void setCreativeScoreDelta(int delta) {
        this.creativeScoreDelta = delta;
    }

    public void setAuditScoreDelta(int delta) {
        this.auditScoreDelta = delta;
    }

    public void setTotalScoreDelta(int delta) {
        this.totalScoreDelta = delta;
    }

    /** The total that the header shows as experience. */
    public int getScore() {
        // Returns the stored total as set, not a sum of the five part scores; it stays 0 until
        // setTotalScore is called.
        return totalScore;
    }
}
