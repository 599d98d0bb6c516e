package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * A post's state inside its group (group_status): when it was pinned, picked as essence and
 * published, and its audit state. A time of 0 means "not".
 */
public class FansGroupStatus {
    private long toppedAt;
    private long selectedAt;
    private long publish;
    private boolean unaudit;
    private long publishedAt;

    public void setToppedAt(long toppedAt) {
        this.toppedAt = toppedAt;
    }

    public void setSelectedAt(long selectedAt) {
        this.selectedAt = selectedAt;
    }

    public void setPublish(long publish) {
        this.publish = publish;
    }

    public void setUnaudit(boolean unaudit) {
        this.unaudit = unaudit;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    /** True when the post is an essence (selected) post. */
    public boolean build() {
        return selectedAt > 0;
    }

    public long getPinTime() {
        return toppedAt;
    }

    public void setPinTime(long time) {
        toppedAt = time;
    }

    public long getSelectedTime() {
        return selectedAt;
    }

    public void setSelectedTime(long time) {
        selectedAt = time;
    }

    /** The essence flag under the name the card list uses for it. */
    public long getBlockTime() {
        return selectedAt;
    }

    public void setBlockTime(long time) {
        selectedAt = time;
    }

    public int getTopFlag() {
        return toppedAt > 0 ? 1 : 0;
    }

    public int getTopCount() {
        return getTopFlag();
    }

    public int getSelectFlag() {
        return selectedAt > 0 ? 1 : 0;
    }

    public int getEssenceCount() {
        return getSelectFlag();
    }

    /** The audit state the server gives as "publish"; an unaudited post is state 0. */
    public int getAuditStatus() {
        return unaudit ? 0 : (int) publish;
    }

    /** Album order: the publish time. */
    public long getSortValue() {
        return publishedAt;
    }
}
